// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.domain.value;

/** Printed as a script pose, p[x, y, z, rx, ry, rz] in metres and radians. */
public interface Pose {
}
