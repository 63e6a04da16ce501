/*
 * Starts the client by setting up the environment and application context, parsing the
 * command-line arguments and applying stored settings to the launch parameters. Launch mode 1
 * opens a server dialog whose type is chosen by the configured version. Launch mode 2 runs the SSO
 * launcher and exits the process when the launch returns a negative code. Any other mode returns
 * from main without further action.
 */
package com.main;

import com.obterel.javaclient.ServerConnectDialog;
import com.obterel.javaclient.ServerDialogBase;
import com.obterel.javaclient.ServerConnectFrame;
import com.obterel.javaclient.Dialogs;
import com.obterel.javaclient.SsoLauncher;
import com.obterel.javaclient.LaunchParams;
import com.obterel.javaclient.LaunchArguments;
import com.obterel.javaclient.AppContext;

public class Main {
  public static void main (String args[])
  {
    Dialogs.initEnvironment();
    AppContext.initialize();
    AppContext appctx = AppContext.getInstance();
    LaunchArguments launchArgs = appctx.getLaunchArguments();
    launchArgs.parse(args); // Argument parser
    LaunchParams params = appctx.getConfig().getLaunchParams();
    // Stored settings are applied here, before either mode reads the launch parameters.
    appctx.getSettingsStore().apply(params);
    // Launch mode 1 opens the server dialog, mode 2 runs the login launcher
    if(launchArgs.getLaunchMode() == 1){
        ServerDialogBase dlg = null;
        int dialogVersion = appctx.getConfig().getServerDialogVersion();
        // Only versions 1 and 2 are handled; any other value leaves dlg null and exits below.
        if(dialogVersion == 1){
            dlg = new ServerConnectDialog();
            ((ServerConnectDialog)dlg).setupDialog();
        }else if(dialogVersion == 2){
            dlg = new ServerConnectFrame();
            ((ServerConnectFrame)dlg).setupWindow();
        }
        
        if(dlg != null){
            dlg.setVisible(true);
        }else{
            appctx.getLogger().error("Unsupported Server Dialog Version");
            Dialogs.exitApplication(0);
        }

    }else if(launchArgs.getLaunchMode() == 2){
        SsoLauncher launcher = new SsoLauncher(params, null);
        // The configuration is applied to the parsed arguments before they are passed to launch.
        launchArgs.applyConfig(appctx.getConfig());
        int lret = launcher.launch(launchArgs);
        // Only a negative result exits, and only -1 first shows a message; zero or a positive
        // result lets main return normally.
        if(lret < 0)
        {
            if(lret== -1){
                Dialogs.showMessage(null, "Login failed.", "Message", 0);
            }

        Dialogs.exitApplication(0);
        }
    }
  }
}
