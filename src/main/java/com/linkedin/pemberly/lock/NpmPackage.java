/*
 * Models one npm package node (name, version, intent, install hooks, executables and ordered child
 * packages) and writes the whole subtree as indented JSON. Serialization fills a text template for
 * each node and embeds the children's unindented text recursively. A second pass then re-indents
 * the combined text line by line by counting brackets. A URL intent replaces the version with one
 * derived from a SHA-1 hex digest of the URL, so the order of calls to setIntent and
 * setPackageVersion decides which version survives.
 */
package com.linkedin.pemberly.lock;

import groovy.json.JsonBuilder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

public class NpmPackage {

  private final String packageName;
  private String packageVersion;
  private final Map<String, String> linkedExecutables;
  private String intent;
  private final List<NpmPackage> dependencies;
  private final Map<String, String> lifecycleHooks;
  /**
   * Maps each 4-bit value 0 to 15 to its lowercase hex digit for encodeHexToString.
   */
  private static final char[] DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

  private static final int DEFAULT_INDENTATION = 2;
  /**
   * Values are substituted as raw text, so name, version and intent land in the output exactly as
   * given; an empty dependency list renders as [].
   */
  private static final String JSON_STRING_TEMPLATE = "{\n"
      + "\"packageName\": \"%%PACKAGE_NAME%%\",\n"
      + "\"packageVersion\": \"%%PACKAGE_VERSION%%\",\n"
      + "\"intent\": \"%%INTENT%%\",\n"
      + "\"lifecycleHooks\": %%LIFECYCLE_HOOKS%%,\n"
      + "\"linkedExecutables\": %%LINKED_EXECUTABLES%%,\n"
      + "\"dependencies\": [%%DEPENDENCIES%%]\n"
      + "}";

  /**
   * Children are always serialized with a null schema version, so only the node written through
   * toJsonString(version) with a non-null version carries this field.
   */
  private static final String JSON_STRING_TEMPLATE_WITH_SCHEMA_VERSION = "{\n"
      + "\"packageLockSchemaVersion\": \"%%SCHEMA_VERSION%%\",\n"
      + "\"packageName\": \"%%PACKAGE_NAME%%\",\n"
      + "\"packageVersion\": \"%%PACKAGE_VERSION%%\",\n"
      + "\"intent\": \"%%INTENT%%\",\n"
      + "\"lifecycleHooks\": %%LIFECYCLE_HOOKS%%,\n"
      + "\"linkedExecutables\": %%LINKED_EXECUTABLES%%,\n"
      + "\"dependencies\": [%%DEPENDENCIES%%]\n"
      + "}";

  /**
   * Copies entries from both maps into new insertion-ordered maps, so later changes to the
   * caller's maps do not reach this package; both arguments must be non-null. Intent starts as
   * null.
   */
  NpmPackage(
      final String npmPackageName,
      final String npmPackageVersion,
      final Map<String, String> npmLifecycleHooks,
      final Map<String, String> npmLinkedExecutables) {
    packageName = npmPackageName;
    packageVersion = npmPackageVersion;
    dependencies = new ArrayList<>();
    lifecycleHooks = new LinkedHashMap<>();
    linkedExecutables = new LinkedHashMap<>();
    for (String key: npmLifecycleHooks.keySet()) {
      setLifecycleHook(key, npmLifecycleHooks.get(key));
    }
    for (String key: npmLinkedExecutables.keySet()) {
      setLinkedExecutable(key, npmLinkedExecutables.get(key));
    }
  }

  public String getIntent() {
    return intent;
  }

  /**
   * True for any intent starting with http, which covers both http: and https: URLs; a null
   * argument would throw, which is why setIntent checks for null first.
   */
  public boolean versionIsActuallyAUrl(final String depIntent) {
    if (depIntent.startsWith("http")) {
      return true;
    }
    return false;
  }

  /**
   * A null intent is stored as is and leaves the version unchanged.
   */
  public void setIntent(final String depIntent) {
    // If intent is a URL, derive the packageVersion from the shasum of the URL
    if (depIntent != null && this.versionIsActuallyAUrl(depIntent)) {
      String shasum = getShasumOfTarUrl(depIntent);
      // The version becomes 0.0.0- followed by the 40 hex characters of the URL's SHA-1, so the
      // same URL always yields the same version.
      this.packageVersion = "0.0.0-" + shasum;
    }

    this.intent = depIntent;
  }

  /**
   * Each byte becomes two characters, high nibble first; for example, byte 0x3A gives '3' then
   * 'a', so the output is twice the input length.
   */
  private static String encodeHexToString(byte[] data) {

    int dataLength = data.length;
    char[] outputCharArray = new char[dataLength << 1];

    int j = 0;
    for (int i = 0; i < dataLength; i++) {
      // Masking with 0xF0 before the unsigned shift keeps a negative byte, which is sign-extended
      // to int, within index range 0 to 15.
      outputCharArray[j++] = DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
      outputCharArray[j++] = DIGITS_LOWER[0x0F & data[i]];
    }

    return new String(outputCharArray);
  }

  public static String getShasumOfTarUrl(String tarUrl) {
    try {
      // The digest covers the URL string itself, encoded with the platform default charset, not
      // the contents of the tarball it names.
      byte[] digest = MessageDigest.getInstance("SHA1").digest(tarUrl.getBytes());
      return encodeHexToString(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("NoSuchAlgorithmException: " + e.getMessage());
    }
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageVersion(String version) {
    this.packageVersion = version;
  }

  public String getPackageVersion() {
    return packageVersion;
  }

  public List<NpmPackage> getDependencies() {
    return dependencies;
  }

  public Map<String, String> getLinkedExecutables() {
    return linkedExecutables;
  }

  public void addDependency(NpmPackage packageDep) {
    dependencies.add(packageDep);
  }

  /**
   * Replaces, in place, every direct child whose name matches the given tree's root package with
   * that package object; positions are kept, and nothing is added when no child matches.
   */
  public void updateDependency(DependencyTree targetDependency) {
    String targetDepName = targetDependency.getNpmPackage().getPackageName();
    ListIterator<NpmPackage> iter = dependencies.listIterator();
    while (iter.hasNext()) {
      NpmPackage dep = iter.next();
      if (dep.getPackageName().equals(targetDepName)) {
        iter.set(targetDependency.getNpmPackage()); // Iterate to targetDep and replace it with targetNpmPackage
      }
    }
  }

  public Map<String, String> getLifecycleHooks() {
    return lifecycleHooks;
  }

  public void setLifecycleHook(final String key, final String value) {
    lifecycleHooks.put(key, value);
  }

  /**
   * Serializes each child without indentation and without a schema version, joined by comma and
   * newline; an empty list yields the empty string.
   */
  public String dependenciesJsonString() {

    List<String> dependenciesAsString = dependencies
        .stream()
        .map(dependency -> dependency.toJsonStringNoIndent(null))
        .collect(Collectors.toList());

    return String.join(",\n", dependenciesAsString);
  }

  public String toJsonStringNoIndent(String schemaVersion) {
    String lifecycleHooksJsonString = new JsonBuilder(lifecycleHooks).toString();
    String linkedExecutablesJsonString = new JsonBuilder(linkedExecutables).toString();
    String dependenciesJsonString = dependenciesJsonString();
    // A non-empty list gets newlines around it so the closing bracket stands on its own line for
    // the indentation pass.
    if (dependencies.size() > 0) {
      dependenciesJsonString = "\n" + dependenciesJsonString + "\n";

    }
    // A null intent is written as an empty string rather than left out.
    final String intentString = (intent != null) ? intent : "";
    if (schemaVersion == null) {
      return JSON_STRING_TEMPLATE
          .replace("%%PACKAGE_NAME%%", packageName)
          .replace("%%PACKAGE_VERSION%%", packageVersion)
          .replace("%%INTENT%%", intentString)
          .replace("%%LIFECYCLE_HOOKS%%", lifecycleHooksJsonString)
          .replace("%%LINKED_EXECUTABLES%%", linkedExecutablesJsonString)
          .replace("%%DEPENDENCIES%%", dependenciesJsonString);
    } else {
      return JSON_STRING_TEMPLATE_WITH_SCHEMA_VERSION
          .replace("%%SCHEMA_VERSION%%", schemaVersion)
          .replace("%%PACKAGE_NAME%%", packageName)
          .replace("%%PACKAGE_VERSION%%", packageVersion)
          .replace("%%INTENT%%", intentString)
          .replace("%%LIFECYCLE_HOOKS%%", lifecycleHooksJsonString)
          .replace("%%LINKED_EXECUTABLES%%", linkedExecutablesJsonString)
          .replace("%%DEPENDENCIES%%", dependenciesJsonString);
    }
  }

  public String padLeft(String line, int spaces) {

    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < spaces; i++) {
      sb.append(" ");
    }

    sb.append(line);

    return sb.toString();
  }

  /**
   * Tracks depth in spaces. A line that closes more brackets than it opens is dedented before it
   * is printed; any other line is printed at the current depth, which then grows. Example: "{"
   * prints at 0 and raises depth to 2, a field line stays at 2, and the closing "}" drops depth
   * back to 0 before printing.
   */
  public String toJsonString(String schemaVersion) {
    int indentLevel = 0;
    List<String> indentedLines = new ArrayList<>();
    for (String line: toJsonStringNoIndent(schemaVersion).split("\n")) {
      int indentLess = (int) line.chars().filter(ch -> ch == '}' || ch == ']').count() * DEFAULT_INDENTATION;
      int indentMore = (int) line.chars().filter(ch -> ch == '{' || ch == '[').count() * DEFAULT_INDENTATION;
      int indentAdjustment = indentMore - indentLess;

      if (indentAdjustment < 0) {
        indentLevel += indentAdjustment;
        indentedLines.add(padLeft(line, indentLevel));
      } else {
        indentedLines.add(padLeft(line, indentLevel));
        indentLevel += indentAdjustment;
      }
    }

    return String.join("\n", indentedLines);
  }

  /**
   * Writes the tree without the schema-version field.
   */
  public String toJsonString() {
    return toJsonString(null);
  }

  public void setLinkedExecutable(final String key, final String value) {
    linkedExecutables.put(key, value);
  }
}
