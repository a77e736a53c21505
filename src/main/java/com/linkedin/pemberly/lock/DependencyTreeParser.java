/*
 * Rebuilds a DependencyTree from a lock JSON file. The top-level object supplies the schema
 * version and the root package, and each entry in a package's dependencies list becomes a child
 * package through recursion.
 */
package com.linkedin.pemberly.lock;

import groovy.json.JsonSlurper;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DependencyTreeParser {

  public DependencyTree parseFile(File source) {
    DependencyTree dependencyTree = new DependencyTree();
    Map<String, Object> json = (Map<String, Object>) new JsonSlurper().parse(source);
    dependencyTree.setSchemaVersion((String) json.get("packageLockSchemaVersion"));
    dependencyTree.setNpmPackage(parseDependency(json));
    return dependencyTree;
  }

  private NpmPackage parseDependency(Map<String, Object> dependency) {
    String packageName = (String) dependency.get("packageName");
    String packageVersion = (String) dependency.get("packageVersion");
    String packageIntent = (String) dependency.get("intent");

    Map<String, String> lifecycleHooks = (Map<String, String>) dependency.get("lifecycleHooks");
    Map<String, String> linkedExecutables = (Map<String, String>) dependency.get("linkedExecutables");

    // Both maps must be present in every package object, because the NpmPackage constructor
    // iterates their keys.
    NpmPackage npmPackage = new NpmPackage(packageName, packageVersion, lifecycleHooks, linkedExecutables);
    // A URL intent replaces the version read above with one derived from a hash of the URL.
    npmPackage.setIntent(packageIntent);

    List<Map<String, Object>> deps = (List<Map<String, Object>>) dependency.get("dependencies");
    // Every package object, leaves included, must carry a dependencies list; when the key is
    // absent, deps is null and this call throws.
    deps.forEach(dep -> npmPackage.addDependency(parseDependency(dep)));
    return npmPackage;
  }
}
