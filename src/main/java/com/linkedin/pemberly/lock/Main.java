/*
 * Prints the lock JSON built for the directory named by the first argument.
 */
package com.linkedin.pemberly.lock;

public class Main {
    public static void main(String[] args) {
      String packageLockContents = new PackageLock("file:/" + args[0]).toJsonString();
      System.out.println(packageLockContents);
    }
}
