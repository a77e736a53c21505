/*
 * Builds a package tree from an installed npm project on disk. Each directory's package.json
 * supplies the name, a loosely normalized version, install hooks, executables and declared
 * dependency names, and each package under its node_modules, including scoped @ folders, is built
 * the same way through recursion. Dependency names missing from the current level are passed
 * upward and checked again in each parent's node_modules, and packages whose install hooks may
 * still need them are flagged. Child packages are sorted by name, and a flagged package is moved
 * behind any sibling it still needs. sourceDirectory holds URI text, so every location is built by
 * appending to that text.
 */
package com.linkedin.pemberly.lock;

import groovy.json.JsonSlurper;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PackageLock {

    private final File sourceFile;
    private final File sourceDirectory;
    private final String packageName;
    private final String packageVersion;
    private final String schemaVersion;
    private final NpmPackage npmPackage;
    /**
     * Sections of package.json searched in this order for a dependency's declared intent; the
     * first match wins.
     */
    private static final List<String> PACKAGE_JSON_DEPENDENCY_KEYS = Arrays.asList("dependencies", "devDependencies", "peerDependencies", "optionalDependencies");
    /**
     * Only these script names are copied into lifecycle hooks; other scripts are ignored.
     */
    private static final List<String> LIFECYCLE_HOOK_KEYS = Arrays.asList("install", "preinstall", "postinstall");
    /**
     * Written when package.json declares no schema version.
     */
    private static final String SCHEMA_VERSION = "1.0.0";
    /**
     * Accepts an optional leading v, three dot-separated numbers, a pre-release after an optional
     * hyphen, and build metadata after an optional plus; group 1 is the numeric core and group 2
     * is the pre-release.
     */
    private static final Pattern LOOSE_PACKAGE_VERSION_PATTERN = Pattern.compile("^v?((?:[0-9]+[.])(?:[0-9]+[.])[0-9]+)-?([0-9A-Za-z-.]*)?\\+?([0-9A-Za-z-.]*)?$");
    private Map<String,String> lifecycleHooks = new LinkedHashMap<>();
    private Map<String, String> linkedExecutables = new LinkedHashMap<>();
    /**
     * Declared dependency names with no folder in this directory's node_modules, plus names passed
     * up from children that are also missing here.
     */
    private Set<String> unresolvedDependencies = new HashSet<>();
    /**
     * True when this package, or a descendant whose missing names are still missing here, has an
     * install or postinstall hook while some dependency remains unresolved.
     */
    private boolean containsInstallHooks = false;

    /**
     * Order matters: hooks and executables must be collected before the NpmPackage is built,
     * because its constructor copies those maps, and npmPackage must exist before
     * traverseNodeModules adds children to it.
     */
    public PackageLock(String directoryPath) {

        this.sourceDirectory = new File(directoryPath);
        // sourceDirectory's text is URI-formatted, for example file:/proj, so the concatenation
        // parses as a file URI; a plain path without the file scheme makes the File(URI)
        // constructor throw.
        this.sourceFile = new File(URI.create(sourceDirectory + "/package.json"));
        Map<String, Object> parsedFile = parsedSourceFile();
        this.packageName = (String) parsedFile.get("name");
        this.packageVersion = (String) parsedFile.get("version");
        this.schemaVersion = (parsedFile.get("packageLockSchemaVersion") == null) ? SCHEMA_VERSION : (String) parsedFile.get("packageLockSchemaVersion");
        extractLifecycleHooks();
        extractLinkedExecutables();
        // Only the dependencies section counts toward unresolved names; dev, peer and optional
        // dependencies are not checked on disk.
        this.unresolvedDependencies.addAll(resolveDependenciesAtCurrentLevel(extractDependencyNames()));
        this.npmPackage = new NpmPackage(packageName, packageVersion, lifecycleHooks, linkedExecutables);
        traverseNodeModules("/node_modules");
    }

    public NpmPackage getNpmPackage() {
        return this.npmPackage;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getPackageVersion() {
        return this.packageVersion;
    }

    /**
     * Called on a parent with a child's name, and returns the specifier the parent declared for
     * it, or an empty string when no section lists it. Each parsedSourceFile call reads
     * package.json again.
     */
    public String getIntentForDependency(String depName) {
        String originalIntent = "";
        for (String depKey : PACKAGE_JSON_DEPENDENCY_KEYS) {
            if (this.parsedSourceFile().get(depKey) == null) {
                continue;
            }
            Map<String, Object> packageDeps = (Map<String, Object>) this.parsedSourceFile().get(depKey);
            if (packageDeps.get(depName) != null) {
                originalIntent = (String) packageDeps.get(depName);
                break;
            }
        }
        return originalIntent;
    }

    private void extractLifecycleHooks() {
        if (parsedSourceFile().get("scripts") == null) {
            return;
        }
        Map<String,String> lifecycleHooksFromScripts = (Map<String, String>) this.parsedSourceFile().get("scripts");
        for (String lifecycleHook: LIFECYCLE_HOOK_KEYS) {
            if (lifecycleHooksFromScripts.get(lifecycleHook) != null) {
                lifecycleHooks.put(lifecycleHook, lifecycleHooksFromScripts.get(lifecycleHook));
            }
        }

    }

    /**
     * A bin object maps each executable name to its path; a bin string names a single executable
     * after the package itself.
     */
    private void extractLinkedExecutables() {
        if (parsedSourceFile().get("bin") == null) {
            return;
        } else if (this.parsedSourceFile().get("bin") instanceof Map) {
            Map<String,String> linkedExecutablesFromPackageJson = (Map<String,String>) this.parsedSourceFile().get("bin");
            for (String executableName: linkedExecutablesFromPackageJson.keySet()) {
                String normalizedExecutablePath = normalizeExecutablePath(linkedExecutablesFromPackageJson.get(executableName));
                linkedExecutables.put(executableName, normalizedExecutablePath);
            }
        } else { // bin is a string
            String normalizedExecutablePath = normalizeExecutablePath(this.parsedSourceFile().get("bin").toString());
            linkedExecutables.put(packageName, normalizedExecutablePath);
        }
    }

    /**
     * Strips one leading ./, so ./cli.js becomes cli.js; other relative forms are kept.
     */
    private String normalizeExecutablePath(String executablePath) {
        return executablePath.replaceAll("^[.][/]", "");
    }

    /**
     * When the directory is absent, nothing is added, but containsInstallHooks is still computed.
     */
    public void traverseNodeModules(String appendedPath) {
        // appendedPath is relative to sourceDirectory and starts with a slash, for example
        // /node_modules.
        File nodeModulesDir = new File(URI.create(this.sourceDirectory + appendedPath));
        List<PackageLock> deps = new LinkedList<>();

        // File.list gives no fixed order, which is why reorderDependencies sorts the results by
        // name first.
        for(String subDirectoryName : nodeModulesDir.isDirectory() ? nodeModulesDir.list() : new String[0]) {
            URI subDirectoryUri = URI.create(this.sourceDirectory + appendedPath + "/" + subDirectoryName);
            // Tooling entries that sit directly in node_modules are skipped by name; other entries
            // without a package.json are dropped by isNpmSubDirectory.
            if (subDirectoryName.equals(".bin") || subDirectoryName.equals(".DS_Store") || subDirectoryName.equals(".watchmanconfig")  || subDirectoryName.equals(".yarn-integrity")) {
                continue;
            }
            // Scoped packages live one level deeper, under @scope/name, so each entry in the scope
            // folder is checked as its own package.
            if (subDirectoryName.startsWith("@")) {
                for(String subSubDirectoryName: new File(subDirectoryUri).list()) {
                    URI scopedPackageUri = URI.create(this.sourceDirectory + appendedPath + "/" + subDirectoryName + "/" + subSubDirectoryName);
                    if (isNpmSubDirectory(scopedPackageUri)) {
                        deps.add(parseSubDirectory(scopedPackageUri.toString()));
                    }
                }
            } else {
                if (isNpmSubDirectory(subDirectoryUri)) {
                    deps.add(parseSubDirectory(subDirectoryUri.toString()));
                }
            }
        }
        // Children join npmPackage only after reordering, so a flagged package follows the
        // siblings it is waiting on.
        reorderDependencies(deps).forEach((dep) -> this.npmPackage.addDependency(dep.npmPackage));
        // Uses |= so that a flag already raised by a child in parseSubDirectory is kept.
        this.containsInstallHooks |= (this.lifecycleHooks.containsKey("install") || this.lifecycleHooks.containsKey("postinstall")) && !unresolvedDependencies.isEmpty();
    }

    private boolean isNpmSubDirectory(URI subDirectoryUri) {
        File subDir = new File(subDirectoryUri);
        return new File(subDir, "package.json").exists();
    }

    /**
     * Builds the child recursively, then gives it the intent this package's package.json declares
     * for it; a URL intent also rewrites the child's version.
     */
    private PackageLock parseSubDirectory(String subDirectoryUri) {
        PackageLock dep = new PackageLock(subDirectoryUri);
        String depIntent = getIntentForDependency(dep.getPackageName());
        dep.npmPackage.setIntent(depIntent);
        // A child's flag passes upward only if some of its unresolved names are also missing from
        // this level's node_modules; for example, a child needing a is treated as satisfied when
        // node_modules/a exists here.
        this.containsInstallHooks |= dep.containsInstallHooks() && !resolveDependenciesAtCurrentLevel(dep.getUnresolvedDependencies()).isEmpty();
        this.unresolvedDependencies.addAll(resolveDependenciesAtCurrentLevel(dep.getUnresolvedDependencies()));
        return dep;
    }

    public String toJsonString() {
        return npmPackage.toJsonString(this.schemaVersion);
    }

    /**
     * Reads and parses package.json again on every call, so each caller gets a new map and edits
     * to it do not persist.
     */
    public Map<String, Object> parsedSourceFile() {
        Map<String, Object> rawJson = (Map<String, Object>) new JsonSlurper().parse(sourceFile);
        return normalizeSourceJson(rawJson);
    }

    private Map<String, Object> normalizeSourceJson(Map<String, Object> packageJson) {
        String rawVersion = (String) packageJson.get("version");
        if (rawVersion != null) {
            // For example, v1.2.3+build is stored as 1.2.3.
            packageJson.replace("version", fixLooseSemver(rawVersion));
        }
        return packageJson;
    }

    /**
     * Example: v1.2.3-beta.1+sha matches, with group 1 as 1.2.3 and group 2 as beta.1, and returns
     * 1.2.3-beta.1; a string that does not match, such as 1.2, is returned unchanged.
     */
    protected static String fixLooseSemver(String version) {
        Matcher versionMatcher = LOOSE_PACKAGE_VERSION_PATTERN.matcher(version);

        if (!versionMatcher.matches()) {
            return version;
        }

        String majorMinorPatch = versionMatcher.group(1);
        String preRelease = versionMatcher.group(2);

        String strictVersion = majorMinorPatch;

        if (preRelease != null && preRelease.length() > 0) {
            strictVersion = strictVersion + "-" + preRelease;
        }

        return strictVersion;
    }

    /**
     * Only the keys of the dependencies section are returned; an absent section gives an empty
     * set.
     */
    Set<String> extractDependencyNames() {
        Set<String> dependencyNames = new HashSet<>();
        Map<String, Object> parsedSourceFile = parsedSourceFile();
        Map<String, String> dependencies = (Map<String, String>) parsedSourceFile.get("dependencies");
        if (dependencies != null) {
            dependencyNames.addAll(dependencies.keySet());
        }
        return dependencyNames;
    }

    Set<String> resolveDependenciesAtCurrentLevel(Set<String> dependencies) {
        Set<String> unresolved = new HashSet<>();
        dependencies.forEach((dependency) -> {
          File dir = new File(URI.create(this.sourceDirectory + "/node_modules/" + dependency));
          if (!dir.exists()) {
            unresolved.add(dependency);
          }
        });
        return unresolved;
    }

    public Set<String> getUnresolvedDependencies() {
        return this.unresolvedDependencies;
    }


    /**
     * Places packages in rounds. A package goes out in name order if it is unflagged, or if its
     * unresolved names match no sibling still waiting; otherwise it rotates to the back. Example:
     * [a flagged needing b, b] gives round one placing b, then round two placing a, so the result
     * is [b, a].
     */
    private List<PackageLock> reorderDependencies(List<PackageLock> deps) {
        // Stabilize unordered dependencies from node_modules
        deps.sort((PackageLock a, PackageLock b) -> a.getPackageName().compareTo(b.getPackageName()));
        Set<String> depNames = new HashSet<>();
        deps.forEach((dep) -> depNames.add(dep.getPackageName()));
        List<PackageLock> reorderedDeps = new LinkedList<>();
        while (!deps.isEmpty()) {
            int count = deps.size();
            for (int i = 0; i < count; i++) {
                PackageLock dep = deps.remove(0);
                depNames.remove(dep.getPackageName());
                if (!dep.containsInstallHooks()) {
                    reorderedDeps.add(dep);
                    continue;
                }
                Set<String> thisLevel = new HashSet<>();
                thisLevel.addAll(depNames);
                thisLevel.retainAll(dep.getUnresolvedDependencies());
                if (thisLevel.isEmpty()) {
                    reorderedDeps.add(dep);
                    continue;
                }
                deps.add(dep);
                // The name goes back into the set so that other waiting packages still see this
                // package as pending.
                depNames.add(dep.getPackageName());
            }
            // A round that places nothing means every waiting package needs another waiting
            // package, so the loop could never finish.
            if (count == deps.size()) {
                 throw new RuntimeException("npm dedupe problem: Possible dependency loop for: " + this.sourceDirectory + "/node_modules/" + this.packageName + "\nYou can disable npm dedupe by setting 'npmDedupe=false' in gradle.properties. And rerun 'ligradle sync'.");
            }
        }
        return reorderedDeps;
    }

    public boolean containsInstallHooks() {
        return this.containsInstallHooks;
    }
}
