/*
 * Plain JUnit checks of small utilities, with a temporary folder for real files. They cover hex
 * output of byte arrays, ordering items after what they depend on, natural-order and file-name
 * sorting, path joining and name parsing, and regex-based recursive file listing.
 */
package com.fenlaria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UtilTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void convertsBytesToHex() {
        // Only the first three bytes are formatted, as upper-case hex pairs separated by single
        // spaces. A count of zero gives the empty string.
        assertEquals("0A FF 00", ByteConverter.byteArrayToHexString(new byte[] {0x0A, (byte) 0xFF, 0, 7}, 3));
        assertEquals("", ByteConverter.byteArrayToHexString(new byte[] {1}, 0));
    }

    @Test
    public void processesDependenciesFirstAndOnce() {
        DependencyProcessor<String> processor = new DependencyProcessor<>();
        // add(x, y) puts x before y. Asking for c pulls in a and b ahead of it, a is not emitted
        // again when reached in the input, and d comes last because it has no links.
        processor.add("a", "b");
        processor.add("b", "c");
        processor.add("a", "c");
        List<String> order = new ArrayList<>();
        processor.process(Arrays.asList("c", "a", "d"), order::add);
        assertEquals("[a, b, c, d]", order.toString());

        // d and e depend on each other, f on itself.
        processor.add("d", "e");
        // A cycle does not hang processing: the d–e pair yields e then d, and f, which depends on
        // itself, is still emitted once.
        processor.add("e", "d");
        processor.add("f", "f");
        order.clear();
        processor.process(Arrays.asList("d", "f"), order::add);
        assertEquals("[e, d, f]", order.toString());
    }

    @Test
    public void comparesNamesInNaturalOrder() throws Exception {
        // Digit runs compare by value, so x2 sorts before x10. A shorter prefix sorts first,
        // spaces are ignored, and the third argument turns on case-insensitive comparison.
        assertTrue(NaturalOrderComparator.compare("x2", "x10", false) < 0);
        assertTrue(NaturalOrderComparator.compare("x02", "x1", false) < 0);
        assertTrue(NaturalOrderComparator.compare("x10a", "x10b", false) < 0);
        assertTrue(NaturalOrderComparator.compare("x", "x1", false) < 0);
        assertEquals(0, NaturalOrderComparator.compare("a b", "ab", false));
        assertEquals(0, NaturalOrderComparator.compare("File", "file", true));
        // When case matters, the upper-case "File" sorts before "file".
        assertTrue(NaturalOrderComparator.compare("File", "file", false) < 0);

        File dir = mTemp.newFolder("b");
        List<File> files = new ArrayList<>(Arrays.asList(
                mTemp.newFile("a10"), dir, mTemp.newFile("a9"), mTemp.newFile("B1")));
        FileNameComparator comparator = new FileNameComparator();
        Collections.sort(files, comparator);
        // By default directories come first and case matters. So directory b leads, and B1
        // precedes a9 because upper case sorts before lower case.
        assertEquals("[b, B1, a9, a10]", names(files));
        comparator.setCaseSensitive(false);
        comparator.setPuttingDirectoriesFirst(false);
        Collections.sort(files, comparator);
        // With both options off, names sort naturally and case-insensitively, putting b, the
        // shorter name, before B1.
        assertEquals("[a9, a10, b, B1]", names(files));
    }

    private static String names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names.toString();
    }

    @Test
    public void joinsPathsAndFiltersFiles() throws Exception {
        // Separators are not doubled at the joins, a trailing slash is dropped, and an empty first
        // part adds no leading slash.
        assertEquals("a/b/c", FileOps.join("a/", "b", "c/"));
        assertEquals("x", FileOps.join("", "x"));
        assertEquals("gz", FileOps.getExtension("a.tar.gz"));
        // Only the final name counts, so the dot in directory d.x gives no extension. The label
        // and extractFileName strip only the last extension.
        assertEquals("", FileOps.getExtension("/d.x/notes"));
        assertEquals("a.tar", FileOps.getFileLabel("/d.x/a.tar.gz"));
        assertEquals("a.tar", FSUtils.extractFileName("/d.x/a.tar.gz"));

        File sub = mTemp.newFolder("sub");
        new File(sub, "deep.txt").createNewFile();
        mTemp.newFile("top.txt");
        mTemp.newFile("txt.bin");
        // The match is on the extension, not on "txt" elsewhere in the name, and sub's deep.txt is
        // not listed.
        assertArrayEquals(new String[] {"top.txt"}, FileOps.getFilesWithExtension(mTemp.getRoot().getPath(), "txt"));
        RegexFileFilter filter = new RegexFileFilter("\\.txt$");
        // A .txt directory in the path does not make a .bin file match.
        assertFalse(filter.accept(new File("/x.txt/a.bin")));
        // Matches in subdirectories come first.
        assertEquals("[deep.txt, top.txt]",
                names(FSUtils.listFiles(mTemp.getRoot(), Collections.singletonList(filter))));
    }
}
