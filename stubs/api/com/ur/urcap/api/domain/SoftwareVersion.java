// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain;

public interface SoftwareVersion {
    int getMajorVersion();

    int getMinorVersion();

    int getBugfixVersion();

    int getBuildNumber();
}
