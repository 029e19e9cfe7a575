/*
 * Checks the patch tool end to end: each test builds small JARs in a temporary folder, runs the
 * tool's main class in a child JVM with that folder as its working directory, and then checks the
 * exit code, the printed messages, the entries of the patched JAR and the backup beside it. The
 * jar helper writes every input, and run launches the process and returns its merged output.
 * Within a test, later steps reuse files left by earlier ones, so the steps must run in order.
 */
package com.syrorio.b2b.rt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GVJarPatchUtilityTest
{
    /** A real build class: its first int constant is the build number. */
    static class Build { static final int NUMBER = 812; }

    /** Its class file name ends in GNVPatchVersion.class; its first string constant is the patch string. */
    static class GNVPatchVersion { static final String PATCH = "B"; }

    /**
     * A fresh folder for each test; because it is also the child's working directory, relative
     * outputs such as target.jar.backup and ResultJarFile.zip land in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void patchByBuildClassReplacesEntriesAndKeepsBackup() throws Exception
    {
        File dir = tmp.getRoot();
        // The target's version is 812B: 812 from Build.class and B from the class file whose name
        // ends in GNVPatchVersion.class.
        File target = jar(new File(dir, "target.jar"), "com/x/Build.class", Build.class,
            "com/x/GNVPatchVersion.class", GNVPatchVersion.class, "a.txt", "a-old", "b.txt", "b-old");
        byte[] original = Files.readAllBytes(target.toPath());
        // With bounds 800 to 812 and a max patch of C, 812B is in range, so the patch is applied.
        File patch = jar(new File(dir, "patch.jar"),
            "PatchVersion.properties", "minVersion=800\nmaxVersion=812\nmaxPatchVersion=C\nbuildNumberClass=com/x/Build.class",
            "a.txt", "a-new");

        assertThat(run(0, dir, target.getPath(), patch.getPath()), containsString("Execution completed."));

        try (ZipFile result = new ZipFile(target))
        {
            // The patched entry comes first, and the target's other entries follow in their
            // original order.
            assertEquals(Arrays.asList("a.txt", "com/x/Build.class", "com/x/GNVPatchVersion.class", "b.txt"),
                result.stream().map(ZipEntry::getName).collect(Collectors.toList()));
            assertEquals("a-new", new Scanner(result.getInputStream(result.getEntry("a.txt")), "UTF-8").next());
            assertEquals("b-old", new Scanner(result.getInputStream(result.getEntry("b.txt")), "UTF-8").next());
        }
        // The backup must match the target's bytes from before patching.
        assertArrayEquals(original, Files.readAllBytes(new File(dir, "target.jar.backup").toPath()));
        // The tool's temporary result file must not be left behind.
        assertFalse(new File(dir, "ResultJarFile.zip").exists());
    }

    @Test
    public void patchByPropertiesBuildEntry() throws Exception
    {
        File dir = tmp.getRoot();
        // Here the version, 812B, is read from a properties entry rather than from class
        // constants.
        File target = jar(new File(dir, "target.jar"), "version.properties", "BuildNumber=812\nPatchVersion=B", "a.txt", "a-old");
        byte[] original = Files.readAllBytes(target.toPath());
        File patch = jar(new File(dir, "patch.jar"), "PatchVersion.properties",
            "minVersion=812\nminPatchVersion=A\nmaxVersion=812\nmaxPatchVersion=C\nbuildNumberClass=version.properties",
            "a.txt", "a-new");

        assertThat(run(0, dir, target.getPath(), patch.getPath()), containsString("Execution completed."));
        assertFalse(Arrays.equals(original, Files.readAllBytes(target.toPath())));

        // A four-digit build lies between bounds of three and five digits; a backup that can't be written keeps the target.
        jar(target, "version.properties", "BuildNumber=1234", "a.txt", "a-old");
        original = Files.readAllBytes(target.toPath());
        patch = jar(patch, "PatchVersion.properties", "minVersion=812\nmaxVersion=12345\nbuildNumberClass=version.properties", "a.txt", "a-new");
        File backup = new File(dir, "target.jar.backup");
        // The backup from the first run is replaced by a directory of the same name, so writing
        // the backup fails; the && makes the test fail if either step did not happen.
        assertTrue(backup.delete() && backup.mkdir());
        assertThat(run(1, dir, target.getPath(), patch.getPath()), containsString("Error creating copy of file."));
        assertArrayEquals(original, Files.readAllBytes(target.toPath()));
        assertTrue(backup.delete());
        // Once the directory is removed, the same patch succeeds, and the backup holds the 1234
        // target.
        assertThat(run(0, dir, target.getPath(), patch.getPath()), containsString("Execution completed."));
        assertArrayEquals(original, Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void patchOutOfRangeOrUnreadableIsRefusedAndTargetKept() throws Exception
    {
        File dir = tmp.getRoot();
        File target = jar(new File(dir, "target.jar"), "com/x/Build.class", Build.class,
            "com/x/GNVPatchVersion.class", GNVPatchVersion.class, "version.properties", "BuildNumber=abc", "a.txt", "a-old");
        byte[] original = Files.readAllBytes(target.toPath());
        // Each row pairs a patch's properties with a fragment of the expected error. The target's
        // BuildNumber=abc makes the fourth row fail on parsing. The second row expects 812B to
        // count as newer than a max of 812 when no maxPatchVersion is given.
        String[][] cases = {
            {"minVersion=900\nbuildNumberClass=com/x/Build.class", "version (812B) is older than the min patch version (900)"},
            {"maxVersion=812\nbuildNumberClass=com/x/Build.class", "more current than the max patch version (812)"},
            {"buildNumberClass=missing.properties", "missing.properties is not found in Composer jar"},
            {"buildNumberClass=version.properties", "corrupted version.properties, build number could not be parsed"},
            {"minVersion=800", "BuildNumber class entry is not found in PatchVersion.properties"},
        };
        for (int i = 0; i < cases.length; i++)
        {
            // A separate file for each case keeps one case's patch from affecting the next.
            File patch = jar(new File(dir, "patch" + i + ".jar"), "PatchVersion.properties", cases[i][0], "a.txt", "a-new");
            String output = run(1, dir, target.getPath(), patch.getPath());
            assertThat(output, containsString(cases[i][1]));
            assertThat(output, containsString("Execution aborted."));
            // The case's properties serve as the failure message, which shows which row changed
            // the target.
            assertArrayEquals(cases[i][0], original, Files.readAllBytes(target.toPath()));
        }
    }

    @Test
    public void wrongArgumentsAreReported() throws Exception
    {
        File dir = tmp.getRoot();
        String existing = jar(new File(dir, "existing.jar"), "a.txt", "a").getPath();
        // A single argument is rejected; the tool needs the target first and the patch second.
        assertThat(run(1, dir, existing), containsString("incorrect number of arguments"));
        assertThat(run(1, dir, "missing.jar", existing), containsString("missing.jar you want to update does not exist"));
        assertThat(run(1, dir, existing, "missing.jar"), containsString("missing.jar you want to use as a patch does not exist"));
    }

    @Test
    public void isEntryInJarFindsOnlyEntriesThatAreThere() throws Exception
    {
        // newFile creates an empty file, and jar then overwrites it with real content.
        File jar = jar(tmp.newFile("some.jar"), "a.txt", "a");
        // The lookup uses a new ZipEntry that carries only a name, so the match rests on the entry
        // name.
        assertTrue(GVJarPatchUtility.isEntryInJar(jar, new ZipEntry("a.txt")));
        assertFalse(GVJarPatchUtility.isEntryInJar(jar, new ZipEntry("b.txt")));
    }

    /** Runs the program as its users do, in a child JVM working in dir; checks its exit code and returns what it printed. */
    private static String run(int exitCode, File dir, String... args) throws Exception
    {
        // The child uses the same java binary and class path as the test JVM, so the tool and its
        // dependencies load as they do in the test.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), GVJarPatchUtility.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one read capture messages from either stream.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output is read before waitFor, so the exit code is checked only after everything the
        // child printed has been taken.
        GVJarPatchUtility.copyInputStream(process.getInputStream(), output);
        // If the exit code is wrong, the failure message shows everything the tool printed.
        assertEquals(output.toString(), exitCode, process.waitFor());
        return output.toString();
    }

    /** Writes a JAR holding the given entries, as name and content pairs; a content is a String, or a class whose class file is taken. */
    private static File jar(File file, Object... entries) throws Exception
    {
        // FileOutputStream truncates an existing file, so calling jar again on target.jar or
        // patch.jar replaces its contents.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
        {
            // The arguments alternate name and content, so an odd count fails at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                if (content instanceof Class)
                {
                    // A nested class such as Build resolves to GVJarPatchUtilityTest$Build.class.
                    // Paths.get on the resource URI only works when test classes sit in a
                    // directory, not inside a JAR.
                    content = Files.readAllBytes(Paths.get(GVJarPatchUtilityTest.class.getResource(
                        "/" + ((Class<?>) content).getName().replace('.', '/') + ".class").toURI()));
                }
                // String content is written as UTF-8; any other content must already be a byte
                // array.
                zip.write(content instanceof String ? ((String) content).getBytes("UTF-8") : (byte[]) content);
            }
        }
        return file;
    }
}
