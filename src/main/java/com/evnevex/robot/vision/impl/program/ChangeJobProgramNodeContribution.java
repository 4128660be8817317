/*
 * Backs a program node that switches the remote job. The user enters a job name on the keyboard,
 * the name is validated and stored in the DataModel, and the generated script asks over XML-RPC to
 * load that job, logging the reply when the global we_logging_on is True. The node is defined only
 * when a name has been stored and ServerCom reports the connected state. loadUnivisionJob reuses
 * the installation node's loader for an immediate load and routes its feedback to this node's
 * view.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom;
import com.evnevex.robot.vision.impl.runtime.daemon.XmlRpcRuntimeDaemonInterface;

import java.security.InvalidKeyException;

public class ChangeJobProgramNodeContribution implements ProgramNodeContribution {

    final ChangeJobProgramNodeView _view;

    private final DataModel _dataModel;
    private final ProgramAPIProvider _apiProvider;
    private final KeyboardTextInput _textInput;

    private static final String JOB_NAME_KEY = "jobNameKey";

    public ChangeJobProgramNodeContribution(ProgramAPIProvider apiProvider, ChangeJobProgramNodeView view, DataModel dataModel) {
        // One keyboard input is created here and returned by every provideKeyboardForJobName call,
        // which resets its initial value each time.
        this._textInput = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory().createStringKeyboardInput();
        this._apiProvider = apiProvider;
        this._dataModel = dataModel;
        this._view = view;
        // Registers we_logging_on through the helper with the initial value False; generateScript
        // tests this variable.
        GlobalVariableHelper.createGlobalVariableInitialValue(apiProvider, "we_logging_on", "False", dataModel);
    }

    @Override
    public void openView() {
        _view.updateJobNameField(readJobNameFromDataModel());
        if (ServerCom.INSTANCE.getConnectionState() != ServerCom.MainConnectionState.UNIVISION_CONNECTED)
            _view.updateFeedbackLabel("ChangeJobProgramNode - openView", "No connection to uniVision, establish connection on URCap installation page first", null);
    }

    @Override
    public void closeView() {
        // nothing to be done
    }

    @Override
    public String getTitle() {
        return "Change uniVision job";
    }

    @Override
    public boolean isDefined() {
        // isSet ignores the default text that readJobNameFromDataModel falls back to, so a node
        // with no saved name is never defined.
        boolean jobNameSet = _dataModel.isSet(JOB_NAME_KEY);
        boolean univisionConnected = ServerCom.INSTANCE.getConnectionState() == ServerCom.MainConnectionState.UNIVISION_CONNECTED;

        return jobNameSet && univisionConnected;
    }

    @Override
    public void generateScript(ScriptWriter writer) {
        String log_message_variable_name = "we_log_message";
        String xmlRpcPrefix = XmlRpcRuntimeDaemonInterface.getXmlRpcPrefix();
        // For job name job1 and prefix p this assigns we_log_message = p
        // load_univision_job("job1"); the stored name is placed between the quotes as it stands.
        writer.assign(log_message_variable_name, xmlRpcPrefix + "load_univision_job(\"" + readJobNameFromDataModel() + "\")");
        // The reply is printed with textmsg only when logging is switched on; end closes the if
        // block.
        writer.ifCondition("we_logging_on == True");
        writer.appendLine("textmsg(str_cat(\"evnevex - change uniVision job: \", " + log_message_variable_name + "))");
        writer.end();
    }

    KeyboardTextInput provideKeyboardForJobName() {
        if (!_dataModel.isSet(JOB_NAME_KEY)) {
            _textInput.setInitialValue("");
        } else {
            String fullJobName = readJobNameFromDataModel();
            // The keyboard starts from the shortened form of the stored name rather than the full
            // one.
            _textInput.setInitialValue(CalibInstallationNodeContribution.shortenUnivisionJobName(fullJobName));
        }

        return _textInput;
    }

    KeyboardInputCallback<String> callbackForJobName() {
        return new KeyboardInputCallback<String>() {
            /**
             * Validates and writes changes to DataModel and GUI if validation OK.
             * @param value New uniVision job name.
             */
            @Override
            public void onOk(String value) {
                try {
                    // On InvalidKeyException nothing is written and the field keeps its old name;
                    // the reason is shown in the feedback label.
                    String validJobName = CalibInstallationNodeContribution.validateJobName(value);
                    writeUnivisionJobToDataModel(validJobName);
                    _view.updateJobNameField(validJobName);
                    _view.updateFeedbackLabel("callbackForJobName", "uniVision job name \"" + validJobName + "\" successfully set", null);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                    _view.updateFeedbackLabel("callbackForJobName", e.getMessage(), null);
                }
            }
        };
    }

    /**
     * Stores the job name in the DataModel of the program node.
     */
    void writeUnivisionJobToDataModel(String jobName) {
        // recordChanges wraps the set as one undoable step, as for the target index in the
        // calibrate node.
        _apiProvider.getProgramAPI().getUndoRedoManager().recordChanges(() -> _dataModel.set(JOB_NAME_KEY, jobName));
    }

    /**
     * @return Name of uniVision job.
     */
    private String readJobNameFromDataModel() {
        // Shown in the field while no name is stored; isDefined does not count it as set.
        String defaultValue = "Enter job name here";
        return _dataModel.get(JOB_NAME_KEY, defaultValue);
    }

    void loadUnivisionJob() {
        // Passes this view's feedback method as the reporter, together with the stored name, or
        // the default text when none is stored.
        CalibInstallationNodeContribution.loadUnivisionJob(_view::updateFeedbackLabel, readJobNameFromDataModel());
    }
}
