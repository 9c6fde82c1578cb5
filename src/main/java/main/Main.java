/*
 * Turns a UTF-8 text file of game commands, one per line, into a single summon command that stacks
 * command blocks as falling-block passengers, so that the lines run from top to bottom. main
 * parses the arguments, reads the lines and appends a cleanup fill command. It then walks the
 * lines backwards, nesting the chain built so far as the passenger of each earlier line's block.
 * After a set number of lines the chain is wrapped into a fresh summon, escaped with repl, so that
 * it is re-summoned from its own block. The result goes inside an outer summon that clears the
 * column, is packed into a clickable sign if it contains a section sign, and is printed or written
 * to a new file.
 */
package main;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class Main {

    /**
     * Fragments joined around generated text: row 0 is the outer wrapper, whose first two pieces
     * surround the clear height. Row 1 nests one passenger, row 2 turns a command into
     * command-block entity data, row 3 is a re-summon wrapper, and row 4 is a sign whose click
     * places a command block running the inserted text.
     */
    public static final String[][] CMD_CHIP = {
        {
            "/summon falling_block ~ ~1 ~ {Time:1,Block:\"chain_command_block\",Data:0,DropItem:0,TileEntityData:{Command:\"setblock ~ ~1 ~ air 0\",auto:1b},Passengers:[{id:\"falling_block\",Time:1,Block:\"command_block\",Data:0,DropItem:0,TileEntityData:{Command:\"fill ~ ~1 ~ ~ ~", // 第一エンティティ追加コマンド
            " ~ air\",auto:1b},Passengers:[{id:\"falling_block\",", // 間に消去範囲の高さが入る
            "}]}]}",
        },
        {
            ",Passengers:[{id:\"falling_block\"," , // 続きのエンティティ追加コマンド
            "}]"
        },
        {
            "Time:1,Block:\"command_block\",Data:0,DropItem:0,TileEntityData:{Command:\"", // エンティティデータ
            "\",auto:1b}" // データ続き
        },
        {
            "/summon falling_block ~ ~ ~ {", // 再召喚用の summon コマンド
            "}"
        },
        {
            "setblock ~ ~ ~ minecraft:standing_sign 4 replace {Text1:\"{\\\"text\\\":\\\"Please right-click\\\",\\\"bold\\\":\\\"true\\\",\\\"clickEvent\\\":{\\\"action\\\":\\\"run_command\\\",\\\"value\\\":\\\"/setblock ~ ~ ~ minecraft:command_block 0 replace {auto:1b,TrackOutput:false,Command:\\\\\\\"", // 看板のクリックで実行させるためのデータ
            "\\\\\\\"}\\\"}}\",Text2:\"{\\\"text\\\":\\\"\\\"}\",Text3:\"{\\\"text\\\":\\\"\\\"}\",Text4:\"{\\\"text\\\":\\\"\\\"}\"}"
        }
    };

    public static void main(String[] args) {
        if (args.length == 0) {
            msg(1);
            return;
        } else if (args[0].equalsIgnoreCase("/?") | args[0].equalsIgnoreCase("/h") | args[0].equalsIgnoreCase("-?") | args[0].equalsIgnoreCase("-h")) {
            msg(1);
            return;
        } else if (args[0].equalsIgnoreCase("-help") | args[0].equalsIgnoreCase("/help")) {
            print("ヘルプを表示するには、\"/help\"をつけて実行してください。");
            return;
        }
        // beforeCmd holds the flag seen in the previous argument: 0 none, 1 file (-f), 2
        // compressibility (-c), 3 output (-o). The next argument fills that slot and resets
        // beforeCmd to 0. Unflagged arguments fill the file, the compressibility and the output,
        // in that order.
        byte beforeCmd = 0;
        String fileDir = null;
        int compressibility = 8;
        boolean RegistedComp = false;
        String outFileDir = null;
        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                if (beforeCmd == 0) {
                    if (args[i].equalsIgnoreCase("/f") | args[i].equalsIgnoreCase("-f")) {
                        if (fileDir != null) {
                            print("ファイルは1回の実行につき1個のみ処理できます。");
                            return;
                        }
                        beforeCmd = 1;
                    } else if (args[i].equalsIgnoreCase("/c") | args[i].equalsIgnoreCase("-c")) {
                        if (RegistedComp) {
                            print("圧縮率が二重登録されています。\nどちらかを削除してください");
                            return;
                        }
                        beforeCmd = 2;
                    } else if (args[i].equalsIgnoreCase("/o") | args[i].equalsIgnoreCase("-o")) {
                        if (outFileDir != null) {
                            print("出力先は1か所のみ指定できます。");
                            return;
                        }
                        beforeCmd = 3;
                    } else {
                        print("指示引数がありません。");
                        if (fileDir == null) {
                            print("引数 " + args[i] + " を入力ファイルとして実行します");
                            fileDir = args[i];
                        } else if (!RegistedComp) {
                            print("引数 " + args[i] + " を圧縮率として実行します");
                            try {
                                compressibility = Integer.parseInt(args[i]);
                                RegistedComp = true;
                            } catch (NumberFormatException e) {
                                print("無効な数値です：" + args[i]);
                                return;
                            }
                        } else if (outFileDir == null) {
                            print("引数 " + args[i] + " を出力ファイルとして実行します");
                            outFileDir = args[i];
                        } else print("引数 " + args[i] + " は無視します");
                    }
                } else {
                    if (beforeCmd == 1) fileDir = args[i];
                    else if (beforeCmd == 2) {
                        try {
                            compressibility = Integer.parseInt(args[i]);
                            RegistedComp = true;
                        } catch (NumberFormatException e) {
                            print("無効な数値です：" + args[i]);
                            return;
                        }
                    } else if (beforeCmd == 3) outFileDir = args[i];
                    else print("内部エラーが発生しました：不明な引数ID" + beforeCmd);
                    beforeCmd = 0;
                }
            }
        }
        // A flag given as the last argument leaves beforeCmd set, so the run stops here.
        if (beforeCmd != 0) {
            print("指示引数が単体で使用されています");
            return;
        }
        if (fileDir == null) {
            print("変換元ファイルが指定されていません");
            return;
        }
        if (!RegistedComp) print("圧縮率が指定されていません。\nデフォルトの 8 に設定します。");
        Path file = Paths.get(fileDir);
        if (!Files.exists(file)) {
            print("変換元のファイルが存在しません");
            return;
        }
        Path out = null;
        if (outFileDir != null) {
            out = Paths.get(outFileDir);
            // Existing output files are refused, and the later createFile would also fail on them.
            if (Files.exists(out)) {
                print("出力先には既にファイルがあります。");
                return;
            }
        }
        String cmd_zip = "";
        String[] commands;
        try {
            List<String> list = Files.readAllLines(file);
            // The array gets one extra slot at the end, which receives the cleanup command below.
            commands = list.toArray(new String[list.size() + 1]);
        } catch (OutOfMemoryError e) {
            print("メモリ不足により操作を実行できませんでした。\n不要なアプリケーションを終了するかファイルサイズを小さくしてください。");
            return;
        } catch (IOException e) {
            print("ファイルへのアクセス時にエラーが発生しました。\nアクセス権があるか、他のプロセスがファイルを開いていないか\nファイルのエンコード形式がUTF-8になっているかを確認してください。");
            return;
        }
        try {
            boolean compressed = false;
            int cnt = 0;
            commands[commands.length - 1] = "fill ~ ~ ~ ~ ~-2 ~ air"; // 最後に実行する後片付けコマンド
            // Iterating from the end lets each earlier command wrap everything after it. The first
            // line therefore ends up as the outermost entity and the cleanup fill as the
            // innermost.
            for (int i = commands.length - 1; i >= 0 ; i--) {
                String string = commands[i];
                // readAllLines keeps a UTF-8 byte order mark, so it is cut from the first line.
                if (i == 0 && string.startsWith("\uFEFF")) string = string.substring(1);
                // Empty lines produce no block and do not advance cnt.
                if (string.isEmpty()) continue;
                // Backslashes and quotes are escaped so that the command survives inside the
                // quoted Command value of the entity data.
                string = repl(string);
                string = CMD_CHIP[2][0] + string + CMD_CHIP[2][1];
                if (cmd_zip == "") cmd_zip = string;
                else cmd_zip = string + CMD_CHIP[1][0] + cmd_zip + CMD_CHIP[1][1];
                // The length is checked both after growing and after re-wrapping; anything over
                // 32500 characters stops with the size message.
                if (cmd_zip.length() > 32500) {
                    msg(3); // 32500 を超えているので確認
                    return;
                }
                // With compressibility 8, cnt climbs 1 to 9 over the first nine non-empty entries
                // and the tenth takes this branch, as does every tenth entry after it. The wrap
                // makes the whole chain the command of a new block, whose summon recreates that
                // chain.
                if (cnt > compressibility) {
                    cnt = 0;
                    cmd_zip = CMD_CHIP[3][0] + cmd_zip + CMD_CHIP[3][1];
                    // The summon is escaped again because the whole of it becomes a quoted Command
                    // string one level deeper.
                    cmd_zip = CMD_CHIP[2][0] + repl(cmd_zip) + CMD_CHIP[2][1];
                    if (!compressed) compressed = true;
                } else cnt++;
                if (cmd_zip.length() > 32500) {
                    msg(3); // 32500 を超えているので確認
                    return;
                }
            }
            // separate is the height given to the clearing fill. For example, three non-empty
            // lines plus cleanup leave cnt at 4, so separate is 6. Once any wrap has happened,
            // separate is compressibility + 2.
            int separate;
            if (compressed) separate = compressibility + 2;
            else separate = cnt + 2;
            cmd_zip = CMD_CHIP[0][0] + separate + CMD_CHIP[0][1] + cmd_zip +  CMD_CHIP[0][2];
            if (cmd_zip.indexOf("§") != -1) {
                cmd_zip = repl(repl(repl(cmd_zip)));
                cmd_zip = cmd_zip.replace("§","\\u00a7");
                cmd_zip = CMD_CHIP[4][0] + cmd_zip + CMD_CHIP[4][1];
                if (cmd_zip.length() > 32500) {
                    msg(3); // 32500 を超えているので確認
                    return;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print("コマンドの処理中にエラーが発生しました。\n通常の使い方でこのメッセージが出てきた場合、製作者にお問い合わせください。\nスタックトレース：");
            e.printStackTrace();
            return;
        } catch (Exception e) {
            print("ハンドルされていない例外が発生しました。\n通常通りの使い方でこのメッセージが出てきた場合、製作者にお問い合わせください。\nスタックトレース：");
            e.printStackTrace();
            return;
        }
        // Without an output path the result goes to the console.
        if (outFileDir == null) print(cmd_zip);
        else{
            try {
                List<String> lines = new ArrayList<>();
                lines.add(cmd_zip);
                // createFile throws if the file appeared after the earlier check, so an existing
                // file is never overwritten; the result is written as one line.
                Files.createFile(out);
                Files.write(out,lines,Charset.forName("UTF-8"), StandardOpenOption.WRITE);
            } catch (IOException e) {
                print("ファイルの保存時にエラーが発生しました。\nスタックトレース：");
                e.printStackTrace();
            }
        }
    }

    public static void print (String text) {
        System.out.println(text);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again: a"b\ becomes a\"b\\.
     */
    private static String repl(String text) {
        return text.replace("\\","\\\\").replace("\"","\\\"");
    }

    /**
     * 1 prints the usage text and 3 the message that the result is too long; any other value is
     * reported as unknown.
     */
    private static void msg(int num) {
        if (num == 1) {
            print("ファイルに列挙されたコマンドを上から順に実行するように圧縮します。\n\njava -jar CommandCompressV2.jar [-f] ファイル名 [[-c] 圧縮率 [[-o] 出力先ファイル名]]\n\n-f 名前         圧縮するコマンドが書かれたファイルを指定します。\n                ファイルはエンコード形式がUTF-8である必要があります。\n-c 圧縮率       圧縮時に何コマンド置きに再召喚するかを指定します。(デフォルト：8)\n                値が小さいと必要スペースは小さくなる代わりにコマンドが長くなります。\n                値が大きいと必要スペースが大きくなり、途中で実行が止まってしまう場合があります。\n-o 出力先       圧縮したコマンドを出力するファイルを指定します。\n                上書き確認なんて高度(?)なことできなかったので、上書きできません。\n                出力先を指定しなかった場合、コンソールに出力されます。\n\nこれらのオプションは前に適切な指示引数がある場合、並べ替えることが可能です。\n指示引数を抜かした場合、引数の順番は ファイル名 圧縮率 出力先 に固定されます。\n\n注：コマンドはすべて設置されたコマンドブロックの2ブロック上の座標で実行されます。");
        } else if (num == 3) {
            print("コマンドの量が多すぎます。\nコマンドを分割、或いは不要な部分を削減するか、\n圧縮率を大きくするか、無圧縮にするか、\n引用符やバックスラッシュを含むコマンドを後ろに回すなどにより、\n圧縮後の長さが短くなるよう変更してください。");
        } else {
            print("ハンドルされていない例外が発生しました：\n不明な値" + num);
        }
    }
}
