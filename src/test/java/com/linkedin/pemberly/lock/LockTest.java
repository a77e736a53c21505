/*
 * Exercises the lock generator end to end: helpers lay out an npm project of package.json files
 * under a temporary folder, run Main on it while capturing standard output, and compare the
 * printed lock with expected text or with the package names pulled from it. Other tests write a
 * lock to a file, read it back through DependencyTreeParser, edit the resulting tree and print it
 * again, and call the version-cleaning and URL-hashing helpers directly.
 */
package com.linkedin.pemberly.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class LockTest {

  /**
   * Expected lock for fullProject: the root's loose version is cleaned, only install, postinstall
   * and preinstall hooks are kept, a string bin is keyed by the package name with one leading ./
   * removed (so ././w.js becomes ./w.js), and a URL intent turns the version into 0.0.0- plus a
   * hex digest. Intents come from dependencies ahead of devDependencies, or else from peer or
   * optional lists, and an undeclared package gets an empty intent.
   */
  private static final String FULL_LOCK = """
      {
        "packageLockSchemaVersion": "2.0.0",
        "packageName": "app",
        "packageVersion": "1.2.3-beta",
        "intent": "",
        "lifecycleHooks": {"install":"node i.js","postinstall":"node p.js"},
        "linkedExecutables": {"app":"cli.js"},
        "dependencies": [
          {
            "packageName": "@sc/util",
            "packageVersion": "0.0.0-c0ec7ee808423070f623961f039af7758f383c31",
            "intent": "https://example.com/u.tgz",
            "lifecycleHooks": {},
            "linkedExecutables": {"u":"bin/u.js","w":"./w.js"},
            "dependencies": []
          },
          {
            "packageName": "lone",
            "packageVersion": "1.0.0",
            "intent": "",
            "lifecycleHooks": {},
            "linkedExecutables": {},
            "dependencies": []
          },
          {
            "packageName": "tool",
            "packageVersion": "1.0.0",
            "intent": "^1.0.0",
            "lifecycleHooks": {"preinstall":"node pre.js"},
            "linkedExecutables": {},
            "dependencies": [
              {
                "packageName": "dep",
                "packageVersion": "1.0.0",
                "intent": "1.x",
                "lifecycleHooks": {},
                "linkedExecutables": {},
                "dependencies": []
              }
            ]
          }
        ]
      }
      """;

  @TempDir
  Path dir;

  /** Writes package.json into the folder under dir; single quotes stand for double quotes. */
  private void pkg(String folder, String json) throws IOException {
    // An empty folder resolves to dir itself, which makes the project root, while
    // createDirectories builds the nested node_modules paths.
    Path target = Files.createDirectories(dir.resolve(folder));
    // Every apostrophe becomes a double quote, so test values cannot contain one.
    Files.writeString(target.resolve("package.json"), json.replace('\'', '"'));
  }

  private String lock() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Main prints the lock instead of returning it, so standard output is swapped for a buffer.
    System.setOut(new PrintStream(printed));
    try {
      Main.main(new String[] {dir.toAbsolutePath().toString()});
    } finally {
      // Restoring in finally keeps the real stream in place even when Main throws, as the loop
      // test expects.
      System.setOut(out);
    }
    return printed.toString();
  }

  private void fullProject() throws IOException {
    pkg("", "{'name':'app','version':'v1.2.3beta+build5','packageLockSchemaVersion':'2.0.0',"
        + "'scripts':{'test':'jest','postinstall':'node p.js','install':'node i.js'},'bin':'./cli.js',"
        + "'dependencies':{'tool':'^1.0.0'},'devDependencies':{'tool':'^0.1.0'},"
        + "'peerDependencies':{'@sc/util':'https://example.com/u.tgz'}}");
    pkg("node_modules/@sc/util", "{'name':'@sc/util','version':'2.0.0','bin':{'u':'./bin/u.js','w':'././w.js'}}");
    pkg("node_modules/lone", "{'name':'lone','version':'1.0.0'}");
    pkg("node_modules/tool", "{'name':'tool','version':'1.0.0','scripts':{'preinstall':'node pre.js'},"
        + "'optionalDependencies':{'dep':'1.x'}}");
    pkg("node_modules/tool/node_modules/dep", "{'name':'dep','version':'1.0.0'}");
    // Neither the .bin folder nor a folder without package.json appears in FULL_LOCK, so the walk
    // must skip both.
    pkg("node_modules/.bin", "{'name':'bin','version':'1.0.0'}");
    Files.createDirectories(dir.resolve("node_modules/nopkg"));
  }

  /** Reads a lock from the given text; single quotes stand for double quotes. */
  private DependencyTree parse(String json) throws IOException {
    Path file = Files.writeString(dir.resolve("lock.json"), json.replace('\'', '"'));
    return new DependencyTreeParser().parseFile(file.toFile());
  }

  private List<String> names(String lock) {
    // Splitting a line such as "packageName": "app", on double quotes yields a blank, the key, the
    // colon, then the value at index 3. Names come out in print order, nested ones included.
    return lock.lines().filter(l -> l.contains("\"packageName\"")).map(l -> l.split("\"")[3]).collect(Collectors.toList());
  }

  @Test
  void writesTheLockOfAnNpmProject() throws IOException {
    fullProject();
    assertEquals(FULL_LOCK, lock());
  }

  @Test
  void placesAHookedPackageAfterTheSiblingsItNeeds() throws IOException {
    pkg("", "{'name':'flat','version':'1.0.0'}");
    pkg("node_modules/a", "{'name':'a','version':'1.0.0','scripts':{'postinstall':'node build.js'},'dependencies':{'d':'^2.0.0'}}");
    // A hooked package nested deeper makes its hoisted parent wait for what it needs.
    pkg("node_modules/b", "{'name':'b','version':'1.0.0'}");
    pkg("node_modules/b/node_modules/e", "{'name':'e','version':'1.0.0','scripts':{'install':'x'},'dependencies':{'d':'2'}}");
    // A preinstall hook does not make a package wait.
    pkg("node_modules/c", "{'name':'c','version':'1.0.0','scripts':{'preinstall':'x'},'dependencies':{'d':'^2.0.0'}}");
    pkg("node_modules/d", "{'name':'d','version':'2.0.0'}");
    String lock = lock();
    // With no packageLockSchemaVersion in the root package.json, the lock falls back to 1.0.0.
    assertTrue(lock.startsWith("{\n  \"packageLockSchemaVersion\": \"1.0.0\",\n"));
    // a and b (through its child e) carry install or postinstall hooks and need d, so they move
    // after d, while c keeps its place ahead of d.
    assertEquals(List.of("flat", "c", "d", "a", "b", "e"), names(lock));
  }

  /**
   * The timeout runs the test on its own thread, so an ordering that never settles fails after ten
   * seconds instead of hanging.
   */
  @Test
  @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void hookedPackagesThatNeedEachOtherFail() throws IOException {
    pkg("", "{'name':'loop','version':'1.0.0'}");
    pkg("node_modules/a", "{'name':'a','version':'1.0.0','scripts':{'install':'x'},'dependencies':{'b':'1'}}");
    pkg("node_modules/b", "{'name':'b','version':'1.0.0','scripts':{'postinstall':'y'},'dependencies':{'a':'1'}}");
    RuntimeException e = assertThrows(RuntimeException.class, this::lock);
    // a needs b and b needs a, and both are hooked, so neither can be placed after the other.
    assertTrue(e.getMessage().startsWith("npm dedupe problem: Possible dependency loop"));
  }

  @Test
  void readsALockBack() throws IOException {
    fullProject();
    String written = lock();
    // toJsonString gives no trailing line end, hence the trim of the printed text.
    assertEquals(written.trim(), parse(written).toJsonString());

    String withoutSchema = written.replace("  \"packageLockSchemaVersion\": \"2.0.0\",\n", "").trim();
    // A lock without the schema field prints back without it, so reading does not fill in a
    // default.
    assertEquals(withoutSchema, parse(withoutSchema).toJsonString());
  }

  @Test
  void editsALock() throws IOException {
    DependencyTree tree = parse(FULL_LOCK);
    DependencyTree newTool = parse("{'packageName':'tool','packageVersion':'2.0.0','intent':'^2.0.0',"
        + "'lifecycleHooks':{},'linkedExecutables':{},'dependencies':[]}");
    DependencyTree other = parse("{'packageName':'other','packageVersion':'1.0.0','intent':'',"
        + "'lifecycleHooks':{},'linkedExecutables':{},'dependencies':[]}");

    tree.modifyPackageVersionForNpm("9.9.9");
    // Replacing tool with a childless copy drops dep from the names, and other, which the root
    // does not list, is not added.
    tree.getNpmPackage().updateDependency(newTool);
    tree.getNpmPackage().updateDependency(other);

    String edited = tree.toJsonString();
    assertEquals(List.of("app", "@sc/util", "lone", "tool"), names(edited));
    assertTrue(edited.contains("\"packageName\": \"app\",\n  \"packageVersion\": \"9.9.9\","));
    assertTrue(edited.contains("\"packageName\": \"tool\",\n      \"packageVersion\": \"2.0.0\",\n      \"intent\": \"^2.0.0\""));
  }

  @Test
  void fixesLooseVersions() {
    // Cleaning drops a leading v and any +build part, adds a hyphen before a prerelease tag stuck
    // to the patch number, and leaves a two-part version unchanged.
    assertEquals("1.2.3-beta", PackageLock.fixLooseSemver("v1.2.3-beta+build"));
    assertEquals("1.2.3-beta", PackageLock.fixLooseSemver("1.2.3beta"));
    assertEquals("1.2.3", PackageLock.fixLooseSemver("1.2.3"));
    assertEquals("1.2", PackageLock.fixLooseSemver("1.2"));
  }

  @Test
  void hashesTheUrlTextAsLowercaseHex() {
    // The text passed in is hashed as given, here the three characters abc, and the result is 40
    // lowercase hex digits.
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", NpmPackage.getShasumOfTarUrl("abc"));
  }
}
