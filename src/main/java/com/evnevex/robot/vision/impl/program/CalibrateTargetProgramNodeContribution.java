/*
 * Backs a program node that picks one calibration target and, when the robot program runs, emits
 * an XML-RPC call asking to calibrate to that target. The chosen target lives in the node's
 * DataModel as an index into CalibrationTargets. The view's combo box writes it through
 * saveTargetIndex, and getSelectedTarget reads it back both for script generation and for the
 * interactive test. The node counts as defined only while ServerCom is connected and the
 * calibration installation node holds calibration data. The test path locks ServerCom around the
 * direct call and always unlocks it afterwards.
 */
package com.evnevex.robot.vision.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.undoredo.UndoRedoManager;
import com.evnevex.robot.vision.impl.GenericComponents;
import com.evnevex.robot.vision.impl.RobotVisionAPIHandler;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom;
import com.evnevex.robot.vision.impl.runtime.daemon.XmlRpcRuntimeDaemonInterface;

import java.io.IOException;

import javax.management.BadAttributeValueExpException;

public class CalibrateTargetProgramNodeContribution implements ProgramNodeContribution {

    /**
     * DataModel key holding the selected target's ordinal; it is written inside recordChanges so
     * that edits can be undone.
     */
    private static final String TARGET_INDEX_KEY = "targetSelectorCalibrateTargetIndexKey";

    private final UndoRedoManager _undoRedoManager;
    private final ProgramAPIProvider _apiProvider;
    final CalibrateTargetProgramNodeView _view;
    final DataModel _dataModel;

    public CalibrateTargetProgramNodeContribution(ProgramAPIProvider apiProvider, CalibrateTargetProgramNodeView view, DataModel dataModel) {
        this._apiProvider = apiProvider;
        this._view = view;
        this._dataModel = dataModel;
        _undoRedoManager = apiProvider.getProgramAPI().getUndoRedoManager();
    }

    @Override
    public void openView() {
        // Syncs the combo box with the stored index before any connection feedback is shown.
        setComboBoxToDataModel();
        if (ServerCom.INSTANCE.getConnectionState() != ServerCom.MainConnectionState.UNIVISION_CONNECTED)
            _view.updateFeedbackLabel("CalibrateTargetProgramNode - openView", "No connection to uniVision, establish connection on URCap installation page first", null);
    }

    @Override
    public void closeView() {
        // empty because nothing needs to be disposed of
    }

    @Override
    public String getTitle() {
        return "Calibrate to target";
    }

    @Override
    public boolean isDefined() {
        boolean univisionConnected = ServerCom.INSTANCE.getConnectionState() == ServerCom.MainConnectionState.UNIVISION_CONNECTED;
        // Looks up the installation node by class; both conditions must hold, so a stored target
        // alone never makes the node defined.
        boolean calibDataAvailable = _apiProvider.getProgramAPI().getInstallationNode(CalibInstallationNodeContribution.class)
                .isCalibDataSet();

        return univisionConnected && calibDataAvailable;
    }

    @Override
    public void generateScript(ScriptWriter writer) {
        String xmlRpcPrefix = XmlRpcRuntimeDaemonInterface.getXmlRpcPrefix();
        // With prefix p and target T this emits p followed by calibrate_to_target("T"), where T
        // comes from the enum's toString.
        writer.appendLine(xmlRpcPrefix + "calibrate_to_target(\"" + getSelectedTarget().toString() + "\")");
        writer.writeChildren();
    }

    CalibInstallationNodeContribution.CalibrationTargets getSelectedTarget() {
        // A stored index of 0 maps to the first enum constant; an index outside the enum's range
        // throws ArrayIndexOutOfBoundsException, which the IndexOutOfBoundsException branch in
        // calibrateTarget catches.
        return CalibInstallationNodeContribution.CalibrationTargets.values()[getPreviousTargetFromDataModel()];
    }

    /**
     * Wrapper function for recalibrating to target. Errors are handled here.
     */
    void calibrateTarget() {
        try {
            // The lock keeps other ServerCom users out during the direct call; the finally block
            // releases it on success, on a caught error and on anything uncaught.
            ServerCom.INSTANCE.lockServerCom("calibrateTarget - For recalibrating to target, not xmlrpc");
            RobotVisionAPIHandler.calibrateTarget(getSelectedTarget().toString());
            _view.updateFeedbackLabel("CalibrateTargetProgramNode - calibrateTarget", "Calibration to target successful", null);
        } catch (IOException | IllegalStateException | IllegalArgumentException | IndexOutOfBoundsException | BadAttributeValueExpException e) {
            GenericComponents.stampedPrint("calibrateTarget", e.getMessage());
            // Failures are reported in the view rather than rethrown, so the test button never
            // receives an exception of these types.
            _view.updateFeedbackLabel("CalibrateTargetProgramNode - calibrateTarget", e.getMessage(), null);
        } finally {
            ServerCom.INSTANCE.unlockServerCom();
        }
    }

    private void setComboBoxToDataModel() {
        int initialSelection = getPreviousTargetFromDataModel();
        _view.setCalibTargetSelectorIndex(initialSelection);
        // Saving again stores the index explicitly even when it came from the default 0, since
        // setSelectedIndex only triggers the view listener's save when the selection actually
        // changes.
        saveTargetIndex(initialSelection);
    }

    /**
     * Stores the selected target index in the DataModel of the program node.
     */
    void saveTargetIndex(int calibTargetIndex) {
        // recordChanges wraps the set as one undoable step.
        _undoRedoManager.recordChanges(() -> _dataModel.set(TARGET_INDEX_KEY, calibTargetIndex));
    }

    /**
     * @return Index of CalibrationTargets, stored in DataModel of program node.
     * Defaults to 0.
     */
    int getPreviousTargetFromDataModel() {
        int defaultValue = 0;
        return _dataModel.get(TARGET_INDEX_KEY, defaultValue);
    }

}
