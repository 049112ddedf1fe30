/*
 * Checks that DirInputFormat.main, given a directory path, prints one Key/Value entry per plain
 * file with the file's byte length as the value, and none for a subdirectory. Standard output is
 * swapped for a buffer during the call and restored in a finally block, so a throwing main cannot
 * leave later tests printing into the buffer.
 */
package cn.ac.brasavio.mastiff.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirInputFormatTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void listsEachPlainFileWithItsLength() throws Exception {
    File dir = tmp.newFolder("in");
    Files.write(new File(dir, "a").toPath(), "hello".getBytes());
    Files.write(new File(dir, "b").toPath(), "hi".getBytes());
    // an empty file, such as a job's _SUCCESS marker, has no block
    Files.write(new File(dir, "c").toPath(), new byte[0]);
    new File(dir, "sub").mkdir();

    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(buf, true));
    try {
      DirInputFormat.main(new String[] { dir.getPath() });
    } finally {
      System.setOut(old);
    }
    String out = buf.toString();
    assertTrue(out, out.contains("/in/a, Value : 5"));
    assertTrue(out, out.contains("/in/b, Value : 2"));
    assertTrue(out, out.contains("/in/c, Value : 0"));
    // Splitting on "Key : " yields one more piece than there are occurrences, so minus one counts
    // the entries: three for a, b and c, none for sub.
    assertEquals(out, 3, out.split("Key : ").length - 1);
  }
}
