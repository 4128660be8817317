// Stand-in for the host program's plug-in API (served by no registry): only what this project uses.
package com.ur.urcap.api.contribution.installation;

import com.ur.urcap.api.domain.InstallationAPI;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.UserInterfaceAPI;

public interface InstallationAPIProvider {
    UserInterfaceAPI getUserInterfaceAPI();

    SystemAPI getSystemAPI();

    InstallationAPI getInstallationAPI();
}
