/*
 * Exercises Main's command-line packer end to end by calling Main.main in-process and checking
 * what it prints or writes. A fresh three-line input file is written under a JUnit temporary
 * directory before each test. Each test passes flags, positional arguments or crafted files
 * through run, then compares the captured UTF-8 text or the output file's bytes.
 */
package main;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /**
     * The notice Main prints when no compressibility argument is given; packing tests without -c
     * expect their output to begin with it.
     */
    static final String DEFAULT_C = "圧縮率が指定されていません。\nデフォルトの 8 に設定します。\n";
    /**
     * The middle line holds a quote and a backslash, so the expected output shows how Main escapes
     * them inside the nested Command strings.
     */
    static final List<String> LINES = Arrays.asList("say hello", "say \"a\\b\"", "say bye");

    @TempDir
    Path dir;

    /** The three-line input file that the packing tests share. */
    Path in;

    @BeforeEach
    void writeInput() throws Exception {
        in = Files.write(dir.resolve("in.txt"), LINES, UTF_8);
    }

    /** Runs main as java -jar does and returns what it printed. */
    static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush with an explicit UTF-8 encoding makes the Japanese messages decode the same
        // way regardless of the platform's default charset.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            Main.main(args);
        } finally {
            // Restoring in finally keeps a throwing main from leaving later tests printing into
            // this buffer.
            System.setOut(old);
        }
        return buf.toString("UTF-8");
    }

    @Test
    void usage() throws Exception {
        String usage = run();
        assertTrue(usage.startsWith("ファイルに列挙されたコマンドを上から順に実行するように圧縮します。\n\n"
                + "java -jar CommandCompressV2.jar [-f] ファイル名 [[-c] 圧縮率 [[-o] 出力先ファイル名]]\n"));
        // Running with -h must print exactly the same text as running with no arguments.
        assertEquals(usage, run("-h"));
    }

    @Test
    void helpPrintsHint() throws Exception {
        assertEquals("ヘルプを表示するには、\"/help\"をつけて実行してください。\n", run("/help"));
    }

    @Test
    void packsToConsole() throws Exception {
        String entity = "{id:\"falling_block\",Time:1,Block:\"command_block\",Data:0,DropItem:0,TileEntityData:{Command:";
        // Each input line becomes one nested falling_block passenger between a leading clear and a
        // trailing fill, and the line say "a\b" appears as say \"a\\b\".
        assertEquals(DEFAULT_C
                + "/summon falling_block ~ ~1 ~ {Time:1,Block:\"chain_command_block\",Data:0,DropItem:0,"
                + "TileEntityData:{Command:\"setblock ~ ~1 ~ air 0\",auto:1b},Passengers:["
                + entity + "\"fill ~ ~1 ~ ~ ~6 ~ air\",auto:1b},Passengers:["
                + entity + "\"say hello\",auto:1b},Passengers:["
                + entity + "\"say \\\"a\\\\b\\\"\",auto:1b},Passengers:["
                + entity + "\"say bye\",auto:1b},Passengers:["
                + entity + "\"fill ~ ~ ~ ~ ~-2 ~ air\",auto:1b}}]}]}]}]}]}\n",
                run("-f", in.toString()));
    }

    @Test
    void keepsFirstCharacterUnlessByteOrderMark() throws Exception {
        // A leading byte order mark is dropped rather than kept as part of the first command.
        Path bom = Files.write(dir.resolve("bom.txt"), Collections.singletonList("\uFEFFsay hi"), UTF_8);
        assertTrue(run("-f", bom.toString()).contains("{Command:\"say hi\""));
        // An empty file still yields the wrapper, ending in the trailing fill passenger.
        Path empty = Files.write(dir.resolve("empty.txt"), new byte[0]);
        assertTrue(run("-f", empty.toString()).contains("{Command:\"fill ~ ~ ~ ~ ~-2 ~ air\""));
    }

    @Test
    void compressibilityResummons() throws Exception {
        // Compressibility 1 shortens the first fill to ~3 and wraps commands in an inner /summon,
        // so quoting is applied twice and each backslash doubles again.
        String out = run("-f", in.toString(), "-c", "1");
        assertTrue(out.contains("fill ~ ~1 ~ ~ ~3 ~ air"));
        assertTrue(out.contains("{Command:\"/summon falling_block ~ ~ ~ {Time:1,Block:\\\"command_block\\\",Data:0,"
                + "DropItem:0,TileEntityData:{Command:\\\"say \\\\\\\"a\\\\\\\\b\\\\\\\"\\\",auto:1b}"));
    }

    @Test
    void writesNewFileOnly() throws Exception {
        Path out = dir.resolve("out.txt");
        String printed = run("-f", in.toString());
        assertEquals(DEFAULT_C, run("-f", in.toString(), "-o", out.toString()));
        // The file holds the console result without the leading notice and the final newline, as a
        // single line.
        assertEquals(Collections.singletonList(printed.substring(DEFAULT_C.length(), printed.length() - 1)),
                Files.readAllLines(out, UTF_8));
        byte[] before = Files.readAllBytes(out);
        // A second run refuses to overwrite, and the next line checks that the existing bytes are
        // unchanged.
        assertEquals(DEFAULT_C + "出力先には既にファイルがあります。\n", run("-f", in.toString(), "-o", out.toString()));
        assertTrue(Arrays.equals(before, Files.readAllBytes(out)));
    }

    @Test
    void fixedOrderWithoutFlags() throws Exception {
        Path out = dir.resolve("out.txt");
        // Without flags, the arguments are taken as input, compressibility and output in that
        // order, each with a notice. A fourth argument is reported and ignored.
        assertEquals("指示引数がありません。\n引数 " + in + " を入力ファイルとして実行します\n"
                + "指示引数がありません。\n引数 1 を圧縮率として実行します\n"
                + "指示引数がありません。\n引数 " + out + " を出力ファイルとして実行します\n"
                + "指示引数がありません。\n引数 extra は無視します\n",
                run(in.toString(), "1", out.toString(), "extra"));
        assertTrue(new String(Files.readAllBytes(out), UTF_8).contains("fill ~ ~1 ~ ~ ~3 ~ air"));
    }

    @Test
    void sectionSignGivesSignCommand() throws Exception {
        Path sign = Files.write(dir.resolve("sign.txt"), Collections.singletonList("/say §ahi"), UTF_8);
        String out = run("-f", sign.toString(), "-c", "8");
        assertTrue(out.startsWith("setblock ~ ~ ~ minecraft:standing_sign"));
        assertTrue(out.contains("say \\u00a7ahi"));
        assertFalse(out.contains("§"));
    }

    @Test
    void argumentErrors() throws Exception {
        String f = in.toString();
        // Each malformed argument set prints only its own error and produces no packing output.
        assertEquals("変換元ファイルが指定されていません\n", run("-c", "3"));
        assertEquals("変換元のファイルが存在しません\n", run("-f", dir.resolve("none.txt").toString(), "-c", "8"));
        assertEquals("無効な数値です：x\n", run("-f", f, "-c", "x"));
        assertEquals("指示引数が単体で使用されています\n", run("-f", f, "-o"));
        assertEquals("ファイルは1回の実行につき1個のみ処理できます。\n", run("-f", f, "-f", f));
        assertEquals("圧縮率が二重登録されています。\nどちらかを削除してください\n", run("-f", f, "-c", "1", "-c", "2"));
    }

    @Test
    void inputErrors() throws Exception {
        // One command of a slash plus 32501 characters is longer than Main accepts at
        // compressibility 8.
        char[] longLine = new char[32501];
        Arrays.fill(longLine, 'x');
        Path big = Files.write(dir.resolve("big.txt"), Collections.singletonList("/" + new String(longLine)), UTF_8);
        assertEquals("コマンドの量が多すぎます。\nコマンドを分割、或いは不要な部分を削減するか、\n圧縮率を大きくするか、無圧縮にするか、\n"
                + "引用符やバックスラッシュを含むコマンドを後ろに回すなどにより、\n圧縮後の長さが短くなるよう変更してください。\n",
                run("-f", big.toString(), "-c", "8"));
        // 0xff is never valid in UTF-8, so reading fails and Main reports the file-access error.
        Path bad = Files.write(dir.resolve("bad.txt"), new byte[] {'/', (byte) 0xff, '\n'});
        assertEquals("ファイルへのアクセス時にエラーが発生しました。\nアクセス権があるか、他のプロセスがファイルを開いていないか\n"
                + "ファイルのエンコード形式がUTF-8になっているかを確認してください。\n", run("-f", bad.toString(), "-c", "8"));
    }
}
