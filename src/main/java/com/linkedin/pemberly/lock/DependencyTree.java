/*
 * Pairs a lock-schema version with a root NpmPackage; serializing hands that version to the
 * package, and a version change reaches only the root package, not its dependencies.
 */
package com.linkedin.pemberly.lock;

public class DependencyTree {
  private NpmPackage  npmPackage;
  private String schemaVersion;

  public void setSchemaVersion(String version) {
    this.schemaVersion = version;
  }

  public void setNpmPackage(NpmPackage npmPackage) {
    this.npmPackage = npmPackage;
  }

  public NpmPackage getNpmPackage() {
    return this.npmPackage;
  }

  public String toJsonString() {
    return this.npmPackage.toJsonString(this.schemaVersion);
  }

  public void modifyPackageVersionForNpm(String version) {
    this.npmPackage.setPackageVersion(version);
  }
}
