/*
 * Builds and maintains the Swing screen of an installation node that connects the robot to a
 * vision device, sets up a hand-eye calibration, teaches calibration poses and runs and verifies
 * the calibration. buildUI fills five tabs in the order of the TabId constants, because tab
 * indices are read back through TabId ordinals. User events go straight to callbacks on
 * CalibInstallationNodeContribution, and that contribution calls the package-private update
 * methods back to redraw LEDs, labels and texts for the current state. Actions that move the robot
 * or talk to the device share a static lock on the contribution: each action checks it, takes it
 * with a reason and releases it when done or cancelled. Most widget changes are wrapped in
 * GenericComponents.updateGui, and four feedback areas, one per working tab, always show the same
 * timestamped message.
 */
package com.evnevex.robot.vision.impl.installation;

import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeView;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.evnevex.robot.vision.impl.GenericComponents;
import com.evnevex.robot.vision.impl.Style;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution.CalibrationCase;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution.CalibrationStateEthCamToGround;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution.CalibrationStateEthRobotToCamera;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution.SystemState;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom.DeviceRobotVisionModuleState;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom.MainConnectionState;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom.ProcessingInstanceState;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Implements the platform's Swing installation view; buildUI receives the panel to fill and the
 * contribution that every listener created here calls back into.
 */
public class CalibInstallationNodeView implements SwingInstallationNodeView<CalibInstallationNodeContribution> {
  // fields
  /**
   * true if view build done successfully.
   */
  private boolean _view_build_done = false;
  // connection tab
  private final JLabel _connectionLed = new JLabel();
  /**
   * Package-private so the contribution can read the entered values; the texts are written through
   * updateInputFieldIp and updateInputFieldPort.
   */
  final JTextField _inputFieldIP = new JTextField();
  final JTextField _inputFieldPort = new JTextField();
  /**
   * Created in createAutoConnectCheckbox with its initial state taken from the data model; null
   * until buildUI has run.
   */
  JCheckBox _autoConnectCheckbox;
  private final JLabel _processingInstanceTextField = new JLabel();
  private final JLabel _iconDescriptionMessage = new JLabel();
  private final JLabel _connectionStatus = new JLabel();
  /**
   * One of four feedback areas, one per tab, that updateFeedbackLabel always sets to the same
   * message.
   */
  private final JTextArea _configFeedbackField = new JTextArea();

  /**
   * Holds a JRadioButton drawn as an on/off switch; null until createiOSBasedUiSwitch runs during
   * buildUI, and the build and isConnectionSlider methods rely on that.
   */
  private JToggleButton _connectionSlider;
  private final JLabel _processingInstanceStatusLed = new JLabel();
  private final JLabel _processingInstanceStatusLabel = new JLabel();

  private final JLabel _deviceRobotVisionStatusLed = new JLabel();
  private final JLabel _deviceRobotVisionStatus = new JLabel();

  // calibration options tab and example image panel
  JPanel _calibrationOptionsPanel = new JPanel();
  private JRadioButton _eihCalibCaseRadio;
  private JRadioButton _ethCalibCaseRadio;
  private final ButtonGroup _calibCaseRadioButtonsGroup = new ButtonGroup();
  /**
   * Its entries are indexed the same way as the calibration target index saved in and read from
   * the data model, and the dialogs look up the target name by that stored index.
   */
  private JComboBox<String> _calibTargetSelector;
  JTextField _inputFieldJobName = new JTextField();
  private final JButton _showPoseInstructionButton = new JButton();
  /**
   * Zero-based index of the example image on display; it selects an entry of the example image
   * array for the current pose count and is reset to 0 whenever the tab returns to the options
   * panel.
   */
  private int _exampleImageIndex = 0;
  private final JButton _showPoseExamplesButton = new JButton();
  /**
   * Alternative content for the calibration options tab; updateCalibOptionsPanel swaps it in place
   * of _calibrationOptionsPanel to show example images.
   */
  private final JPanel _setCalibPosesImagesPanel = new JPanel();
  private final JLabel _imageShowLabel = new JLabel();
  private final JButton _nextImageButton = new JButton();
  private final JButton _previousImageButton = new JButton();
  private final JButton _cancelImageShowButton = new JButton();
  private final JTextArea _calibOptionsFeedbackField = new JTextArea();

  // set poses & calibration verify tab
  private final JLabel[] _poseStatus = new JLabel[CalibInstallationNodeContribution.getMaxNumCalibrationPoses()];
  /**
   * Index i of these arrays belongs to zero-based pose number i, which the UI shows as i + 1. The
   * arrays are sized for the maximum pose count, so rows for every possible pose exist and are
   * only shown or hidden when the count changes.
   */
  private final JButton[] _setPoseButtons = new JButton[CalibInstallationNodeContribution.getMaxNumCalibrationPoses()];
  private final JButton[] _moveToPoseButtons = new JButton[CalibInstallationNodeContribution
      .getMaxNumCalibrationPoses()];
  private final JLabel _calibImagePreviewLabel = new JLabel();
  private final JTextArea _setPosesFeedbackField = new JTextArea();

  // calibration tab
  private final JLabel _systemStatusLed = new JLabel();
  private final JLabel _systemStatus = new JLabel();
  private final JLabel _calibRobToCamStatusLed = new JLabel();
  private final JLabel _calibRobToCamStatus = new JLabel();
  /**
   * Initial value only; makeCalibrationPanel replaces it with the spacer actually added, so
   * activate and deactivate toggle the visible instance.
   */
  private Component _calibCaseVerticalSpacer = Box.createVerticalBox();
  private final JLabel _calibCamToGroundStatusLed = new JLabel();
  private final JLabel _calibCamToGroundStatus = new JLabel();
  private final JLabel _calibCameraToRobotDescription = new JLabel();
  private final JButton _calibCamToRobotButton = new JButton();
  private final JLabel _calibCamToGroundLabel = new JLabel();
  /**
   * Like the spacer above, replaced in makeCalibrationPanel with the box actually shown, so the
   * camera-to-ground description can be hidden for the camera-on-robot case.
   */
  private Box _calibCamToGroundIconAndText = Box.createHorizontalBox();
  private final JButton _calibCamToGroundButton = new JButton();
  private final JLabel _verificationDescriptionText = new JLabel();
  private final JButton _verifyCalibrationButton = new JButton();
  /**
   * Shows the verification safety offset in millimetres; startVerifyCalibrationDialog reads the
   * stored value from the data model, not this text.
   */
  JTextField _inputFieldSafetyOffset = new JTextField();
  private final JTextArea _calibFeedbackField = new JTextArea();
  // information panel
  private final JLabel _firmwareVersion = new JLabel();

  /**
   * Null until buildUI; updateTabbedPanelLed and updateCalibOptionsPanel check for null and only
   * report to the feedback areas instead of failing.
   */
  JTabbedPane _tabbedPanel;

  /**
   * Creates the per-pose widgets for every slot up to the maximum, so the arrays hold no nulls by
   * the time makeSetPosesPanel builds its rows. A pose count of zero or less is only reported, and
   * construction continues.
   */
  public CalibInstallationNodeView() {
    if (CalibInstallationNodeContribution.getNumCalibrationPoses() <= 0) {
      updateFeedbackLabel(
          "CalibInstallationNodeView",
          "Number of calibration poses could not be read in time",
          null);
    }
    // Filled here rather than in buildUI, so update methods that index these arrays work even
    // before the set-poses tab is built.
    for (int i = 0; i < CalibInstallationNodeContribution.getMaxNumCalibrationPoses(); i++) {
      this._poseStatus[i] = new JLabel();
      this._setPoseButtons[i] = new JButton();
      this._moveToPoseButtons[i] = new JButton();
    }
  }

  /**
   * The order of these constants must match the order in which buildUI adds tabs; ordinals are
   * used as tab indices for icons, mnemonics, panel swaps and getSelectedInstallationTab.
   */
  enum TabId {
    CONNECTION,
    CALIBRATION_OPTIONS,
    SET_CALIBRATION_POSES,
    CALIBRATION,
    INFORMATION
  }

  /**
   * Builds all five tabs, then syncs the status texts, tab icons and feature point to the stored
   * calibration case, and finally applies auto-connect. _view_build_done stays false for the whole
   * build, so calls arriving meanwhile, such as the tab change listener fired while tabs are
   * added, can be told apart from calls on a finished view.
   */
  @Override
  public void buildUI(JPanel panel, final CalibInstallationNodeContribution contribution) {
    _view_build_done = false;

    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    _tabbedPanel = new JTabbedPane();
    // Attached before any tab is added, so the contribution is told of every tab switch, including
    // those Swing raises while the first tab is inserted.
    _tabbedPanel.addChangeListener(changeEvent -> contribution.checkCurrentTab());

    // connection tab
    JPanel connectPanel = makeConnectionPanel(contribution);
    _tabbedPanel.addTab("Connection", GenericComponents.getGrayCircleNoBg(),
        connectPanel, "Setup the connection to uniVision");
    // Each mnemonic goes to the tab at the TabId ordinal, so the connection tab gets key 0 and the
    // information tab key 4.
    _tabbedPanel.setMnemonicAt(TabId.CONNECTION.ordinal(), KeyEvent.VK_0);

    // calibration options tab
    _calibrationOptionsPanel = makeCalibrationOptionsPanel(contribution);
    _tabbedPanel.addTab("Calibration options", null,
        _calibrationOptionsPanel, "Setup the calibration process");
    _tabbedPanel.setMnemonicAt(TabId.CALIBRATION_OPTIONS.ordinal(), KeyEvent.VK_1);

    // set calibration poses tab
    JPanel setCalibPosesPanel = makeSetPosesPanel(contribution);
    _tabbedPanel.addTab("Set calibration poses", GenericComponents
        .getGrayCircleNoBg(), setCalibPosesPanel, "Prepare the calibration");
    _tabbedPanel.setMnemonicAt(TabId.SET_CALIBRATION_POSES.ordinal(), KeyEvent.VK_2);

    // calibration tab
    JPanel calibPanel = makeCalibrationPanel(contribution);
    _tabbedPanel.addTab(
        "Calibration", GenericComponents.getGrayCircleNoBg(), calibPanel,
        "Manage the vision-system to robot calibration");
    _tabbedPanel.setMnemonicAt(TabId.CALIBRATION.ordinal(), KeyEvent.VK_3);

    // information
    JPanel infoPanel = makeInformationPanel(contribution);
    _tabbedPanel.addTab("Information", null, infoPanel, "System and component information");
    _tabbedPanel.setMnemonicAt(TabId.INFORMATION.ordinal(), KeyEvent.VK_4);

    panel.add(_tabbedPanel);
    // set defaults
    try {
      // These calls run only after all tabs exist, so the tab icons they set are not skipped by
      // the tab count check in updateTabbedPanelLed.
      updateSystemStatus(contribution);
      updateGUIToCalibCase(contribution);
      contribution.updateFeaturePointToCalibCase();
    } catch (IllegalStateException e) {
      updateFeedbackLabel(
          "buildUI - updating system and gui to calib state",
          "No calibration case selected or both, which is not supported",
          null);
    }

    // Selecting the switch fires its item listener, so auto-connect uses the same
    // connectionSliderOnCallback path as a user toggling it on.
    if (contribution.isAutoConnectEnabledInDataModel() && _connectionSlider != null) {
      _connectionSlider.setSelected(true);
    }
    // Set last, after defaults and auto-connect, so the flag only turns true once every widget and
    // listener is in place.
    _view_build_done = true;
  }

  /**
   * Lets the contribution tell a finished view from one still inside buildUI.
   */
  boolean is_view_build_done() {
    return _view_build_done;
  }

  /**
   * Maps the selected tab index to its TabId through the constant order; there must be a selected
   * tab, since the index is used directly as an array position.
   */
  TabId getSelectedInstallationTab() {
    int tabIndex = _tabbedPanel.getSelectedIndex();
    return TabId.values()[tabIndex];
  }

  /**
   * Sets the icon of one tab, but only if that tab has already been added. For example,
   * CALIBRATION has ordinal 3, so it needs at least four tabs; with fewer the call does nothing
   * and reports nothing.
   */
  private void updateTabbedPanelLed(final TabId tabId, final ImageIcon newIcon) {
    if (_tabbedPanel != null) {
      int tabCount = _tabbedPanel.getTabCount();
      if (tabId.ordinal() < tabCount) {
        GenericComponents.updateGui(() -> this._tabbedPanel.setIconAt(tabId.ordinal(), newIcon));
      }
    } else {
      updateFeedbackLabel(
          "updateTabbedPanelLed", "tabbed panel isn't ready yet", null);
    }
  }

  /**
   * Swaps what the calibration options tab shows: true restores the options panel and resets the
   * example image index to 0, false shows the example image panel. The tab itself and its title
   * stay the same, only its component changes.
   */
  void updateCalibOptionsPanel(final boolean useStandard) {
    if (_tabbedPanel != null) {
      int tabCount = _tabbedPanel.getTabCount();
      if (tabCount > TabId.CALIBRATION_OPTIONS.ordinal()) {
        // Cleared first so the same component is never assigned while it is still attached to the
        // tab.
        _tabbedPanel.setComponentAt(TabId.CALIBRATION_OPTIONS.ordinal(), null);
        if (useStandard) {
          _exampleImageIndex = 0;
          _tabbedPanel.setComponentAt(TabId.CALIBRATION_OPTIONS.ordinal(), _calibrationOptionsPanel);
        } else {
          _tabbedPanel.setComponentAt(TabId.CALIBRATION_OPTIONS.ordinal(), _setCalibPosesImagesPanel);
        }
      }
    } else {
      updateFeedbackLabel(
          "updateCalibOptionsPanel", "tabbed panel isn't ready yet", null);
    }
  }

  /**
   * Writes one message to all four feedback areas and prints it to the console under the given
   * context. A null or empty context or message changes no area and only logs why. A null or empty
   * console message falls back to the shown message, so callers pass null when both texts are the
   * same.
   */
  void updateFeedbackLabel(final String context, final String message, String consoleMessage) {
    final String loggingContext = "updateFeedbackLabel";
    if (context == null || context.isEmpty()) {
      GenericComponents.stampedPrint(
          loggingContext, "No context was provided, feedback label will not be updated");
    } else {
      if (message == null || message.isEmpty()) {
        GenericComponents.stampedPrint(
            loggingContext, "No message was provided, feedback label will not be updated");
      } else {
        if (consoleMessage == null || consoleMessage.isEmpty()) {
          consoleMessage = message;
        }

        try {
          // Each area gets its own timestamped copy built with formatFeedbackMessage, so the four
          // texts can differ only in the time stamp.
          GenericComponents.updateGui(() -> this._configFeedbackField.setText(formatFeedbackMessage(message)));
          GenericComponents.updateGui(() -> this._calibOptionsFeedbackField.setText(formatFeedbackMessage(message)));
          GenericComponents.updateGui(() -> this._setPosesFeedbackField.setText(formatFeedbackMessage(message)));
          GenericComponents.updateGui(() -> this._calibFeedbackField.setText(formatFeedbackMessage(message)));
          GenericComponents.stampedPrint(context, consoleMessage);
        } catch (NullPointerException e) {
          GenericComponents.stampedPrint(
              "updateFeedbackLabel", "Not all feedback fields are initialized, yet");
        }
      }
    }
  }

  /**
   * Stacks the IP and port row, the connection switch, the three status LEDs and the feedback area
   * of the connection tab.
   */
  private JPanel makeConnectionPanel(
      final CalibInstallationNodeContribution contribution) {
    JPanel connectionPanel = new JPanel();
    connectionPanel.setLayout(new BoxLayout(connectionPanel, BoxLayout.Y_AXIS));

    // connect to IP and port
    connectionPanel.add(GenericComponents.createTinyVerticalSpacer());
    connectionPanel.add(createFirstRowHeaders());
    connectionPanel.add(createFirstRow(contribution));

    connectionPanel.add(GenericComponents.createTinyVerticalSpacer());

    // connection switch
    connectionPanel.add(GenericComponents.createTinyVerticalSpacer());
    connectionPanel.add(
        GenericComponents.createInputFieldsHeader(
            new JLabel(), Style.INPUT_BOX_SIZE, "Connection of camera to robot"));
    connectionPanel.add(createiOSBasedUiSwitch(contribution));

    // connection status
    connectionPanel.add(GenericComponents.createSmallVerticalSpacer());
    connectionPanel.add(createStatusHeaderRow());
    connectionPanel.add(createStatusRow());
    connectionPanel.add(GenericComponents.createSmallVerticalSpacer());
    connectionPanel.add(GenericComponents.createFeedbackLabel(_configFeedbackField));

    return connectionPanel;
  }

  private static Box createFirstRowHeaders() {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(
        GenericComponents.createInputFieldsHeader(
            new JLabel(), Style.INPUT_BOX_SIZE, "IP address of uniVision device"));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(
        GenericComponents.createInputFieldsHeader(
            new JLabel(), Style.INPUT_BOX_SIZE, "Port of robot interface"));
    return box;
  }

  /**
   * Opens the platform keyboard for the IP address on mouse press; the contribution supplies both
   * the keyboard and the callback that receives the entered text.
   */
  private Box createInputFieldIP(final CalibInstallationNodeContribution contribution) {
    return GenericComponents.createInputField(
        _inputFieldIP, new MouseAdapter() {
          public void mousePressed(MouseEvent mouseEvent) {
            KeyboardTextInput keyboardInput = contribution.getKeyboardForIpAddress();
            keyboardInput.show(_inputFieldIP, contribution.getCallbackForIpAddress());
          }
        });
  }

  private Box createInputFieldPort(final CalibInstallationNodeContribution contribution) {
    return GenericComponents.createInputField(
        _inputFieldPort, new MouseAdapter() {
          public void mousePressed(MouseEvent mouseEvent) {
            KeyboardNumberInput<Integer> keyboardInput = contribution.getKeyboardForPort();
            keyboardInput.show(_inputFieldPort, contribution.getCallbackForPort());
          }
        });
  }

  /**
   * Starts checked or unchecked from the data model and passes the box state to the contribution
   * on changes. A ChangeListener fires on every button model change, including press and rollover,
   * so the callback can receive the same value several times.
   */
  private Box createAutoConnectCheckbox(final CalibInstallationNodeContribution contribution) {
    Box box = GenericComponents.createLeftHorizontalBox();
    _autoConnectCheckbox = new JCheckBox(
        "Auto connect at startup", contribution.isAutoConnectEnabledInDataModel());
    _autoConnectCheckbox.addChangeListener(changeEvent -> contribution.autoConnectCheckboxCallback(_autoConnectCheckbox.isSelected()));
    box.add(_autoConnectCheckbox);
    return box;
  }

  /**
   * Only updates the shown text; the overload below also informs the contribution.
   */
  void updateInputFieldIp(final String value) {
    GenericComponents.updateGui(() -> this._inputFieldIP.setText(value));
  }

  /**
   * Shows the value and hands it to the contribution. A keyboard OK passes isUserAction true, a
   * restore from the data model passes false.
   */
  void updateInputFieldIp(final String value, final CalibInstallationNodeContribution contribution,
      final boolean isUserAction) {
    updateInputFieldIp(value);
    contribution.ipAddressChangedCallback(value, isUserAction);
  }

  /**
   * Only updates the shown text; the value must not be null because it is converted with toString.
   */
  void updateInputFieldPort(final Integer value) {
    GenericComponents.updateGui(() -> this._inputFieldPort.setText(value.toString()));
  }

  /**
   * Shows the port and then hands it to the contribution, with isUserAction telling a keyboard
   * entry from a restore, as for the IP address.
   */
  void updateInputFieldPort(final Integer value, final CalibInstallationNodeContribution contribution,
      final boolean isUserAction) {
    updateInputFieldPort(value);
    contribution.portChangedCallback(value, isUserAction);
  }

  private Box createFirstRow(final CalibInstallationNodeContribution contribution) {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(createInputFieldIP(contribution));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(createInputFieldPort(contribution));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(createAutoConnectCheckbox(contribution));
    return box;
  }

  private static Box createStatusHeaderRow() {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(
        GenericComponents.createInputFieldsHeader(new JLabel(), Style.BUTTON_SIZE, "Connection status"));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(
        GenericComponents.createInputFieldsHeader(
            new JLabel(), Style.BUTTON_SIZE, "Processing instance status"));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(
        GenericComponents.createInputFieldsHeader(
            new JLabel(), Style.BUTTON_SIZE, "Device Robot Vision module status"));
    return box;
  }

  /**
   * Builds the three LED and label pairs for connection, processing instance and vision module,
   * and puts each into its not-initialized look right after creation, so they start with a grey
   * LED and a hint to connect first.
   */
  private Box createStatusRow() {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(GenericComponents.createImagePreview(_connectionLed, GenericComponents.getLedOffIcon()));
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createFixedSizedLabel(_connectionStatus));
    // Called while the connection tab is not yet added, so its tab icon request is skipped by the
    // tab count check and the tab keeps the grey circle given in buildUI.
    updateGuiToMainConnectionState(MainConnectionState.NOT_INITIALIZED);

    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createImagePreview(_processingInstanceStatusLed, GenericComponents.getLedOffIcon()));
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createFixedSizedLabel(_processingInstanceStatusLabel));
    updateProcessingInstanceState(ProcessingInstanceState.NOT_INITIALIZED);

    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(
        GenericComponents.createImagePreview(
            _deviceRobotVisionStatusLed, GenericComponents.getLedOffIcon()));
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createFixedSizedLabel(_deviceRobotVisionStatus));
    updateDeviceRobotVisionConnectionState(DeviceRobotVisionModuleState.NOT_INITIALIZED);
    return box;
  }

  /**
   * Builds the connection on/off switch between OFF and ON labels.
   */
  private Box createiOSBasedUiSwitch(final CalibInstallationNodeContribution contribution) {
    Box box = GenericComponents.createLeftHorizontalBox();
    // A standalone radio button, in no ButtonGroup, so each click toggles it on and off.
    this._connectionSlider = new JRadioButton();
    this._connectionSlider.setSelected(false);
    this._connectionSlider.setRolloverEnabled(false);
    this._connectionSlider.setIcon(GenericComponents.getAppleUiSwitchOffIcon());
    this._connectionSlider.setSelectedIcon(GenericComponents.getAppleUiSwitchOnIcon());
    this._connectionSlider.setPressedIcon(GenericComponents.getAppleUiSwitchOnIcon());

    // Only real selection changes reach the contribution: SELECTED starts connecting and
    // DESELECTED disconnects. Setting the state in code, as buildUI does for auto-connect, fires
    // the same listener.
    this._connectionSlider.addItemListener(
        itemEvent -> {
          if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            contribution.connectionSliderOnCallback();
          } else if (itemEvent.getStateChange() == ItemEvent.DESELECTED) {
            contribution.connectionSliderOffCallback();
          }
        });
    box.add(new JLabel("OFF"));
    box.add(Box.createRigidArea(Style.TINY_HORIZONTAL_SPACE));
    box.add(this._connectionSlider);
    box.add(Box.createRigidArea(Style.TINY_HORIZONTAL_SPACE));
    box.add(new JLabel("ON"));
    return box;
  }

  /**
   * Both queries require buildUI to have created the switch; before that _connectionSlider is
   * null.
   */
  boolean isConnectionSliderOn() {
    return _connectionSlider.isSelected();
  }

  boolean isConnectionSliderOff() {
    return !_connectionSlider.isSelected();
  }

  /**
   * Shows the main connection state on the connection tab icon, its LED and label, and the
   * processing instance text on the information tab. A state not listed here leaves the view
   * unchanged.
   */
  void updateGuiToMainConnectionState(final MainConnectionState mainConnectionState) {
    switch (mainConnectionState) {
      case NOT_INITIALIZED:
        GenericComponents.updateGui(() -> this.updateTabbedPanelLed(TabId.CONNECTION, GenericComponents.getGrayCircleNoBg()));
        GenericComponents.updateGui(() -> this._connectionLed.setIcon(GenericComponents.getLedOffIcon()));
        GenericComponents.updateGui(() -> this._connectionStatus.setText("Connection not initialized"));
        GenericComponents.updateGui(() -> this._processingInstanceTextField.setText("Connect to uniVision first"));
        break;

      // A closed socket and a state reported as SERVER_CONNECTED show the same red LED and the
      // same no-connection text.
      case SOCKET_CLOSED:
      case SERVER_CONNECTED:
        GenericComponents.updateGui(() -> this.updateTabbedPanelLed(TabId.CONNECTION, GenericComponents.getRedLedIcon()));
        GenericComponents.updateGui(() -> this._connectionLed.setIcon(GenericComponents.getRedLedIcon()));
        GenericComponents.updateGui(() -> this._connectionStatus.setText("No connection to uniVision"));
        GenericComponents.updateGui(() -> this._processingInstanceTextField.setText("Connect to uniVision first"));
        break;

      // The processing instance text is not touched here; updateTextFieldProcessingInstanceStatus
      // fills it with the messages received.
      case UNIVISION_CONNECTED:
        GenericComponents.updateGui(() -> this.updateTabbedPanelLed(TabId.CONNECTION, GenericComponents.getGreenLedIcon()));
        GenericComponents.updateGui(() -> this._connectionStatus.setText("Connected to uniVision"));
        GenericComponents.updateGui(() -> this._connectionLed.setIcon(GenericComponents.getGreenLedIcon()));
        break;
    }
  }

  /**
   * Maps each processing instance state to an LED colour and label: off for not initialized, red
   * for no device connection, unreadable status or error, yellow for warning and green for all
   * fine. Any other value only writes a feedback message.
   */
  void updateProcessingInstanceState(final ProcessingInstanceState processingInstanceState) {
    switch (processingInstanceState) {
      case NOT_INITIALIZED:
        GenericComponents.updateGui(() -> this._processingInstanceStatusLed.setIcon(GenericComponents.getLedOffIcon()));
        GenericComponents.updateGui(() -> this._processingInstanceStatusLabel.setText("Connect to uniVision first"));
        break;
      case NO_UNIVISION:
        GenericComponents.updateGui(() -> this._processingInstanceStatusLed.setIcon(GenericComponents.getRedLedIcon()));
        GenericComponents.updateGui(() -> this._processingInstanceStatusLabel.setText("Connect to uniVision first"));
        break;
      case CONNECTED_NO_STRING:
        GenericComponents.updateGui(() -> this._processingInstanceStatusLed.setIcon(GenericComponents.getRedLedIcon()));
        GenericComponents.updateGui(() -> this._processingInstanceStatusLabel.setText("Processing instance status could not be checked"));
        break;
      case ERROR:
        GenericComponents.updateGui(() -> this._processingInstanceStatusLed.setIcon(GenericComponents.getRedLedIcon()));
        GenericComponents.updateGui(() -> this._processingInstanceStatusLabel.setText("Error, check information tab"));
        break;
      case WARNING:
        GenericComponents.updateGui(() -> this._processingInstanceStatusLed.setIcon(GenericComponents.getYellowLedIcon()));
        GenericComponents.updateGui(() -> this._processingInstanceStatusLabel.setText("Warning, check information tab"));
        break;
      case ALL_FINE:
        GenericComponents.updateGui(() -> this._processingInstanceStatusLed.setIcon(GenericComponents.getGreenLedIcon()));
        GenericComponents.updateGui(() -> this._processingInstanceStatusLabel.setText("Processing instance status ok"));
        break;
      default:
        updateFeedbackLabel(
            "updateProcessingInstanceState",
            "Could not read processing instance state from uniVision", null);
        break;
    }
  }

  /**
   * Maps the vision module state to LED and label: off before initialization, red without device
   * connection or without module, green when found. Any other value is named in a feedback
   * message.
   */
  void updateDeviceRobotVisionConnectionState(
      final DeviceRobotVisionModuleState deviceRobotVisionModuleState) {
    switch (deviceRobotVisionModuleState) {
      case NOT_INITIALIZED:
        GenericComponents.updateGui(() -> this._deviceRobotVisionStatusLed.setIcon(GenericComponents.getLedOffIcon()));
        GenericComponents.updateGui(() -> this._deviceRobotVisionStatus.setText("Connect to uniVision first"));
        break;
      case NO_UNIVISION:
        GenericComponents.updateGui(() -> this._deviceRobotVisionStatusLed.setIcon(GenericComponents.getRedLedIcon()));
        GenericComponents.updateGui(() -> this._deviceRobotVisionStatus.setText("Connect to uniVision first"));
        break;
      case NOT_FOUND:
        GenericComponents.updateGui(() -> this._deviceRobotVisionStatusLed.setIcon(GenericComponents.getRedLedIcon()));
        GenericComponents.updateGui(() -> this._deviceRobotVisionStatus.setText("No Device Robot Vision module found"));
        break;
      case FOUND:
        GenericComponents.updateGui(() -> this._deviceRobotVisionStatusLed.setIcon(GenericComponents.getGreenLedIcon()));
        GenericComponents.updateGui(() -> this._deviceRobotVisionStatus.setText("Device Robot Vision module found"));
        break;
      default:
        updateFeedbackLabel(
            "updateDeviceRobotVisionConnectionState",
            "DeviceRobotVisionModuleState " + deviceRobotVisionModuleState + " not known",
            null);
        break;
    }
  }

  /**
   * Prefixes the message with the current time in angle brackets and three spaces and shortens it
   * through ServerCom, so a message "x" becomes "<" + time + ">   " followed by the shortened "x".
   */
  public static String formatFeedbackMessage(final String text) {
    return "<" + GenericComponents.getCurrentTime() + ">   "
        + ServerCom.shortenFeedbackMessage(text);
  }

  /**
   * Builds the options tab: calibration case, target, calibration job, pose count slider and help
   * buttons.
   */
  private JPanel makeCalibrationOptionsPanel(
      final CalibInstallationNodeContribution contribution) {
    JPanel calibOptionsPanel = new JPanel();
    calibOptionsPanel.setLayout(new BoxLayout(calibOptionsPanel, BoxLayout.Y_AXIS));

    // calibration case selection
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(
        GenericComponents.createInputFieldsHeader(
            new JLabel(), new Dimension(600, 40),
            "Select the calibration case that matches your setup"));
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(createCalibCaseSelectionRow(contribution));

    // select applied calibration target (used for all calibration cases)
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(
        GenericComponents.createInputFieldsHeader(
            new JLabel(), Style.INPUT_BOX_SIZE,
            "Select used calibration target"));
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(createCalibTargetSelector(contribution));

    // uniVision calibration job name
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(
        GenericComponents.createInputFieldsHeader(
            new JLabel(), Style.INPUT_BOX_SIZE, "uniVision job for calibration"));
    calibOptionsPanel.add(createUnivisionCalibJobRow(contribution));

    // slider to select number of calibration poses
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(
        GenericComponents.createInputFieldsHeader(
            new JLabel(), new Dimension(600, 40),
            "Select number of calibration poses"));
    calibOptionsPanel.add(createPoseNumberSlider(contribution));

    // information on how to set calibration poses
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibOptionsPanel.add(createPoseDescriptionButtons());

    // calibration options tab feedback field
    calibOptionsPanel.add(GenericComponents.createSmallVerticalSpacer());
    calibOptionsPanel.add(GenericComponents.createFeedbackLabel(_calibOptionsFeedbackField));

    // Also fills the example image panel that updateCalibOptionsPanel swaps into this same tab.
    prepareSetCalibPosesImagesPanel();
    return calibOptionsPanel;
  }

  /**
   * Creates the two case radios with the selection stored in the data model and puts them in one
   * ButtonGroup, so at most one case is selected at a time.
   */
  private Box createCalibCaseSelectionRow(final CalibInstallationNodeContribution contribution) {
    Box box = GenericComponents.createLeftHorizontalBox();
    if (contribution.wasCalibCaseEihSetInDataModel()) {
      _eihCalibCaseRadio = new JRadioButton("Camera on robot", true);
      _ethCalibCaseRadio = new JRadioButton("Camera not on robot", false);
    } else {
      _eihCalibCaseRadio = new JRadioButton("Camera on robot", false);
      _ethCalibCaseRadio = new JRadioButton("Camera not on robot", true);
    }
    // Runs after both radios exist with their stored selection and before the listeners are
    // attached, so the initial selection fires neither case callback.
    contribution.updateCalibrationCase();
    _eihCalibCaseRadio.addItemListener(contribution.calibCaseEihCallback());
    _ethCalibCaseRadio.addItemListener(contribution.calibCaseEthCallback());
    _calibCaseRadioButtonsGroup.add(_eihCalibCaseRadio);
    _calibCaseRadioButtonsGroup.add(_ethCalibCaseRadio);
    box.add(_eihCalibCaseRadio);
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(_ethCalibCaseRadio);
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(GenericComponents.createImagePreview(new JLabel(), GenericComponents.getInfoIcon()));
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(
        GenericComponents.createDynamicSizedLabel(
            new JLabel("Please create one installation for each calibration case")));
    return box;
  }

  /**
   * Throws a NullPointerException with a message when called before the case row is built, instead
   * of failing on the null field.
   */
  boolean isCalibCaseEihRadioSelected() throws NullPointerException {
    if (_eihCalibCaseRadio == null) {
      throw new NullPointerException("Eih radio button has not been initialized, yet");
    }
    return _eihCalibCaseRadio.isSelected();
  }

  boolean isCalibCaseEthRadioSelected() throws NullPointerException {
    if (_ethCalibCaseRadio == null) {
      throw new NullPointerException("Eth radio button has not been initialized, yet");
    }
    return _ethCalibCaseRadio.isSelected();
  }

  /**
   * Opens the platform text keyboard for the job name on a mouse click; the contribution supplies
   * the keyboard and the callback that gets the entered name.
   */
  private Box createCalibJobNameInputField(final CalibInstallationNodeContribution contribution) {
    Box box = GenericComponents.createInputField(
        _inputFieldJobName, new MouseAdapter() {
          public void mouseClicked(MouseEvent mouseEvent) {
            KeyboardTextInput keyboardInput = contribution.getKeyboardForJobName();
            keyboardInput.show(_inputFieldJobName, contribution.callbackForJobName());
          }
        });

    // The stored job name is shown at build time directly, without going through updateGui.
    _inputFieldJobName.setText(contribution.readCalibJobNameFromDataModel());
    return box;
  }

  /**
   * Only updates the shown job name; the overload below also informs the contribution.
   */
  void updateCalibJobNameField(final String jobName) {
    GenericComponents.updateGui(() -> this._inputFieldJobName.setText(jobName));
  }

  /**
   * Shows the job name and hands it to the contribution, with isUserAction telling a keyboard
   * entry from a restore from the data model.
   */
  void updateCalibJobNameField(final String jobName, final CalibInstallationNodeContribution contribution,
      final boolean isUserAction) {
    updateCalibJobNameField(jobName);
    contribution.jobNameChangedCallback(jobName, isUserAction);
  }

  /**
   * The lock guards against overlapping button actions. loadUnivisionJob releases it once the load
   * has ended. While another action holds the lock, only its reason is shown.
   */
  private Box createTestLoadingJobButton(final CalibInstallationNodeContribution contribution) {
    return GenericComponents.createGenericButton(
        new JButton(), Style.BUTTON_SIZE,
        "Load uniVision job",
        action -> {
          if (!CalibInstallationNodeContribution.isButtonLocked()) {
            CalibInstallationNodeContribution.lockButtonCallback("loading uniVision job");
            // The job name is read from the data model at click time, so the load uses the stored
            // name, not the text the field shows.
            CalibInstallationNodeContribution.loadUnivisionJob(
                this::updateFeedbackLabel, contribution.readCalibJobNameFromDataModel());
          } else {
            updateFeedbackLabel("createTestLoadingJobButton",
                "Button logic for " + CalibInstallationNodeContribution.getButtonLockReason()
                    + " is already active",
                null);
          }
        });
  }

  private Box createUnivisionCalibJobRow(final CalibInstallationNodeContribution contribution) {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(createCalibJobNameInputField(contribution));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(createTestLoadingJobButton(contribution));
    return box;
  }

  /**
   * Builds the target drop-down with four fixed entries and restores the stored index.
   * Integer.MAX_VALUE from the data model means no stored choice: then the first entry is selected
   * and its index 0 is saved at once, so the data model always holds an index after the build.
   */
  private Box createCalibTargetSelector(final CalibInstallationNodeContribution contribution) {
    Box box = GenericComponents.createLeftHorizontalBox();
    String[] calibrationTarget = {
        "ZVZJ001 / ZVZJ005, 8x10", "ZVZJ002 / ZVZJ006, 9x12", "ZVZJ003, 12x15", "ZVZJ004, 14x18"
    };
    _calibTargetSelector = new JComboBox<String>(calibrationTarget);
    int previousSelection = contribution.getPreviousCalibTargetFromDataModel();
    if (previousSelection == Integer.MAX_VALUE) {
      _calibTargetSelector.setSelectedIndex(0);
      contribution.saveCalibTargetIndex(_calibTargetSelector.getSelectedIndex());
    } else {
      _calibTargetSelector.setSelectedIndex(previousSelection);
    }
    _calibTargetSelector.setFocusable(false);
    _calibTargetSelector.setPreferredSize(Style.INPUT_BOX_SIZE);
    _calibTargetSelector.setMaximumSize(_calibTargetSelector.getPreferredSize());
    // JComboBox fires DESELECTED for the old item and SELECTED for the new one; only SELECTED is
    // handled, so each change saves its index once. Choosing the third entry saves 2 and reports
    // its text.
    _calibTargetSelector.addItemListener(
        itemEvent -> {
          if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            contribution.saveCalibTargetIndex(_calibTargetSelector.getSelectedIndex());
            updateFeedbackLabel(
                "createCalibTargetSelector",
                "Set calibration target " + itemEvent.getItem().toString(),
                null);
          }
        });
    box.add(_calibTargetSelector);
    return box;
  }

  /**
   * Brings the calibration tab in line with the selected case: status rows, the label of pose 0,
   * the camera-to-ground block and the step number of the verify button.
   */
  void updateGUIToCalibCase(final CalibInstallationNodeContribution contribution) {
    updateCalibStatusRow(contribution);
    // Pose 0 is relabelled because its text depends on the case: "Detect. pose" with the camera on
    // the robot, "Calib. pose 1" otherwise.
    updatePoseStatusByDataModel(contribution, 0);
    CalibrationCase calibrationCase = CalibInstallationNodeContribution.getCalibrationCase();
    if (calibrationCase == CalibrationCase.CAMERA_NOT_ON_ROBOT) {
      GenericComponents.updateGui(this::activateCalibCamToGroundUI);
      GenericComponents.updateGui(this::updateCalibDescriptionToEth);
      // With the camera off the robot verification is step 3, after robot-to-camera and
      // camera-to-ground; with the camera on the robot it is step 2.
      GenericComponents.updateGui(() -> this._verifyCalibrationButton.setText("3. Verify calibration"));
    } else if (calibrationCase == CalibrationCase.CAMERA_ON_ROBOT) {
      GenericComponents.updateGui(this::deactivateCalibCamToGroundUI);
      GenericComponents.updateGui(this::updateCalibDescriptionToEih);
      GenericComponents.updateGui(() -> this._verifyCalibrationButton.setText("2. Verify calibration"));
    }
  }

  /**
   * Shows pose-setting help in a dialog. The text is picked when the button is clicked: the
   * camera-on-robot text for that case, the other text for any other case.
   */
  private Box createPoseSettingInfoButton() {
    return GenericComponents.createGenericButton(
        _showPoseInstructionButton, Style.BUTTON_SIZE,
        "How to set calibration poses?",
        actionEvent -> {
          String optionPaneText;
          if (CalibInstallationNodeContribution
              .getCalibrationCase() == CalibrationCase.CAMERA_ON_ROBOT) {
            optionPaneText = CalibInstallationNodeView.getPoseSettingDescriptionText();
          } else {
            optionPaneText = CalibInstallationNodeView.getPoseSettingDescriptionTextEth();
          }
          GenericComponents.showOptionPane(
              optionPaneText, JOptionPane.INFORMATION_MESSAGE, GenericComponents.getInfoIcon(), null);
        });
  }

  /**
   * Refreshes button states and image for the current index before swapping the tab to the example
   * image panel, so the panel never shows a stale image.
   */
  private Box createPoseSettingExamplesButton() {
    return GenericComponents.createGenericButton(
        _showPoseExamplesButton, Style.BUTTON_SIZE,
        "Show example images",
        actionEvent -> {
          updateImageIndexPanel();
          updateCalibOptionsPanel(false);
        });
  }

  /**
   * Slider from the minimum to the maximum pose count, one labelled tick per count, starting at
   * the stored count. JSlider rejects a start value outside that range with an
   * IllegalArgumentException.
   */
  private static Box createPoseNumberSlider(final CalibInstallationNodeContribution contribution) {
    Box box = GenericComponents.createLeftHorizontalBox();
    int minValue = CalibInstallationNodeContribution.getMinNumCalibrationPoses();
    int maxValue = CalibInstallationNodeContribution.getMaxNumCalibrationPoses();
    int defaultValue = contribution.readNumCalibPosesFromDataModel();
    JSlider slider = new JSlider(minValue, maxValue, defaultValue);
    slider.setPreferredSize(new Dimension(600, 60));
    slider.setMinimumSize(slider.getPreferredSize());
    slider.setMaximumSize(slider.getPreferredSize());
    slider.setPaintLabels(true);
    slider.setPaintTicks(true);
    slider.setPaintTrack(true);
    slider.setMajorTickSpacing(1);
    slider.addChangeListener(
        changeEvent -> {
          // Only the value after the drag ends is reported, so dragging from 5 to 8 sends 8 once
          // rather than 6, 7 and 8.
          if (!slider.getValueIsAdjusting()) {
            contribution.updateNumCalibPosesCallback(slider.getValue());
          }
        });
    box.add(slider);
    return box;
  }

  private Box createPoseDescriptionButtons() {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(GenericComponents.createImagePreview(new JLabel(), GenericComponents.getInfoIcon()));
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(createPoseSettingInfoButton());
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(createPoseSettingExamplesButton());
    return box;
  }

  /**
   * Help text for the camera-on-robot case, with the current pose count built in when called;
   * unlike the other variant it adds that the first pose becomes the detection pose. The HTML
   * wrapper lets the option pane render the list and line breaks.
   */
  static String getPoseSettingDescriptionText() {
    String descriptionTextEih = "When setting the calibration poses please set all "
        + CalibInstallationNodeContribution.getNumCalibrationPoses()
        + " poses. A few parameters are important:<div><ul>"
        + "<li>Ensure that at least half of the calibration target is always visible</li>"
        + "<br><li>The calibration target should cover as much of the image as possible, as it will results"
        + "<br> in better accuracy for the edge region</li>"
        + "<br> <li>For the calibration poses a high variety regarding the observation angle of the camera to the"
        + "<br> target leads to more precise robot to camera relation</li>"
        + "<br><li>The accuracy also increases when the distance between the camera and the calibration target remains as constant as possible</li>"
        + "<br><li>The first calibration pose will be provided as a detection pose.</li></ul></div>";

    return ("<html><body>" + descriptionTextEih + "</body></html>");
  }

  /**
   * Help text for the camera-off-robot case, with the pose count read at call time and without the
   * detection pose item.
   */
  static String getPoseSettingDescriptionTextEth() {
    String descriptionTextEth = "When setting the calibration poses please set all "
        + CalibInstallationNodeContribution.getNumCalibrationPoses()
        + " poses. A few parameters are important:<div><ul>"
        + "<li>Ensure that at least half of the calibration target is always visible</li>"
        + "<br><li>The calibration target should cover as much of the image as possible, as it will results"
        + "<br> in better accuracy for the edge region</li>"
        + "<br> <li>For the calibration poses a high variety regarding the observation angle of the camera to the"
        + "<br> target leads to more precise robot to camera relation</li>"
        + "<br><li>The accuracy also increases when the distance between the camera and the calibration target remains as constant as possible</li></ul></div>";

    return ("<html><body>" + descriptionTextEth + "</body></html>");
  }

  /**
   * Lays out the example image panel: the image label centred above the Previous, Next and Cancel
   * row, then shows the image for the current index.
   */
  void prepareSetCalibPosesImagesPanel() {
    _setCalibPosesImagesPanel.setLayout(new BoxLayout(_setCalibPosesImagesPanel, BoxLayout.Y_AXIS));
    _setCalibPosesImagesPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
    _setCalibPosesImagesPanel.add(GenericComponents.createSmallVerticalSpacer());
    Box imageBox = Box.createHorizontalBox();
    imageBox.setAlignmentX(Component.CENTER_ALIGNMENT);
    imageBox.add(_imageShowLabel);
    _setCalibPosesImagesPanel.add(imageBox);
    _setCalibPosesImagesPanel.add(GenericComponents.createSmallVerticalSpacer());
    _setCalibPosesImagesPanel.add(createImageControlButtonsRow());
    updateImageIndexPanel();
  }

  /**
   * Previous and Next step the index by one and redraw; Cancel resets the index to 0 and swaps the
   * tab back to the options panel.
   */
  private Box createImageControlButtonsRow() {
    Box box = Box.createHorizontalBox();
    box.setAlignmentX(Component.CENTER_ALIGNMENT);

    // previous button
    box.add(
        GenericComponents.createGenericButton(
            _previousImageButton, Style.LABEL_SIZE,
            "Previous",
            actionEvent -> {
              // The bounds come from updateImageIndexPanel, which disables Previous at index 0 and
              // Next at the last index.
              _exampleImageIndex--;
              updateImageIndexPanel();
            }));
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createTinyHorizontalSpacer());

    // next button
    box.add(
        GenericComponents.createGenericButton(
            _nextImageButton, Style.LABEL_SIZE,
            "Next",
            actionEvent -> {
              _exampleImageIndex++;
              updateImageIndexPanel();
            }));
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createTinyHorizontalSpacer());

    // cancel button
    box.add(
        GenericComponents.createGenericButton(
            _cancelImageShowButton, Style.LABEL_SIZE,
            "Cancel",
            actionEvent -> {
              _exampleImageIndex = 0;
              updateCalibOptionsPanel(true);
            }));
    return box;
  }

  /**
   * Enables the navigation buttons for the current index and shows its example image. With 6
   * poses, index 0 enables only Next, index 5 only Previous, and index 2 both.
   */
  void updateImageIndexPanel() {
    if (_exampleImageIndex == 0) {
      GenericComponents.updateGui(() -> this._previousImageButton.setEnabled(false));
      GenericComponents.updateGui(() -> this._nextImageButton.setEnabled(true));
    } else if (_exampleImageIndex == CalibInstallationNodeContribution.getNumCalibrationPoses()
        - 1) {
      _previousImageButton.setEnabled(true);
      _nextImageButton.setEnabled(false);
    } else {
      _previousImageButton.setEnabled(true);
      _nextImageButton.setEnabled(true);
    }
    // The image array is chosen by calibration case and current pose count and indexed by
    // _exampleImageIndex as read when the update runs; with no case selected the image stays as it
    // was.
    if (CalibInstallationNodeContribution
        .getCalibrationCase() == CalibrationCase.CAMERA_NOT_ON_ROBOT) {
      GenericComponents.updateGui(
          () -> this._imageShowLabel.setIcon(
              GenericComponents.getCalibPoseExampleImagesEth(
                  CalibInstallationNodeContribution
                      .getNumCalibrationPoses())[this._exampleImageIndex]));
    } else if (CalibInstallationNodeContribution
        .getCalibrationCase() == CalibrationCase.CAMERA_ON_ROBOT) {
      GenericComponents.updateGui(
          () -> this._imageShowLabel.setIcon(
              GenericComponents.getCalibPoseExampleImagesEih(
                  CalibInstallationNodeContribution
                      .getNumCalibrationPoses())[this._exampleImageIndex]));
    }
  }

  /**
   * Builds the set-poses tab: on the left the target preview, a hint and the feedback area, on the
   * right one row per possible pose.
   */
  private JPanel makeSetPosesPanel(final CalibInstallationNodeContribution contribution) {
    JPanel setPosesPanel = new JPanel();
    setPosesPanel.setLayout(new BoxLayout(setPosesPanel, BoxLayout.X_AXIS));

    // right column with buttons
    JPanel setPosesSubPanel = new JPanel();
    setPosesSubPanel.setLayout(new BoxLayout(setPosesSubPanel, BoxLayout.Y_AXIS));
    setPosesSubPanel.setAlignmentY(Component.TOP_ALIGNMENT);

    // left column with preview image and feedback field
    JPanel previewImagePanel = new JPanel();
    previewImagePanel.setLayout(new BoxLayout(previewImagePanel, BoxLayout.Y_AXIS));
    previewImagePanel.setAlignmentY(Component.TOP_ALIGNMENT);

    setPosesSubPanel.add(GenericComponents.createTinyVerticalSpacer());
    int spacerHeight = Style.TINY_VERTICAL_SPACE.height;
    // set calibration poses
    int maxNumPoses = CalibInstallationNodeContribution.getMaxNumCalibrationPoses();
    // Rows are built for the maximum pose count, so changing the count only shows or hides rows.
    // Row 0 is preceded by a tiny spacer, every later row by a rigid area of the same height, and
    // the last row is followed by one more spacer.
    for (int i = 0; i < maxNumPoses; i++) {
      if (i == 0) {
        setPosesSubPanel.add(GenericComponents.createTinyVerticalSpacer());
        setPosesSubPanel.add(
            createCalibPoseSetAndTestRow(
                _poseStatus[i], _setPoseButtons[i], _moveToPoseButtons[i], contribution, i));
      } else if (i == CalibInstallationNodeContribution.getMaxNumCalibrationPoses() - 1) {
        setPosesSubPanel.add(Box.createRigidArea(new Dimension(0, spacerHeight)));
        setPosesSubPanel.add(
            createCalibPoseSetAndTestRow(
                _poseStatus[i], _setPoseButtons[i], _moveToPoseButtons[i], contribution, i));
        setPosesSubPanel.add(GenericComponents.createTinyVerticalSpacer());
      } else {
        setPosesSubPanel.add(Box.createRigidArea(new Dimension(0, spacerHeight)));
        setPosesSubPanel.add(
            createCalibPoseSetAndTestRow(
                _poseStatus[i], _setPoseButtons[i], _moveToPoseButtons[i], contribution, i));
      }
    }
    // Hides the rows beyond the current pose count right after they are built.
    updateSetPosesPageToNumCalibPoses();

    // preview of calibration target
    previewImagePanel.add(GenericComponents.createSmallVerticalSpacer());
    previewImagePanel.add(GenericComponents.createSmallVerticalSpacer());
    previewImagePanel.add(createPreviewImageRow(_calibImagePreviewLabel));
    previewImagePanel.add(GenericComponents.createTinyVerticalSpacer());
    previewImagePanel.add(GenericComponents.createTinyVerticalSpacer());
    previewImagePanel.add(createDescriptionRow());

    // feedback field
    previewImagePanel.add(GenericComponents.createTinyVerticalSpacer());
    previewImagePanel.add(GenericComponents.createTinyVerticalSpacer());
    previewImagePanel.add(createPrepareCalibrationFeedbackRow());

    // The preview column is added first, so it sits on the left of the X_AXIS layout.
    setPosesPanel.add(previewImagePanel);
    setPosesPanel.add(setPosesSubPanel);
    return setPosesPanel;
  }

  /**
   * Shows exactly the rows for the current pose count. All rows are first hidden and disabled,
   * then rows 0 to count minus one are shown and enabled; with a maximum of 10 and a count of 6,
   * rows 6 to 9 end up hidden.
   */
  void updateSetPosesPageToNumCalibPoses() {
    // before updating the displayed poses, make all invisible to reset previous changes
    for (int interator = 0;
        interator < CalibInstallationNodeContribution.getMaxNumCalibrationPoses();
        interator++) {
      // The loop variable changes, so an effectively final copy is needed for the lambdas to
      // capture.
      int i = interator;
      GenericComponents.updateGui(() -> this._poseStatus[i].setVisible(false));
      GenericComponents.updateGui(() -> this._poseStatus[i].setEnabled(false));
      GenericComponents.updateGui(() -> this._setPoseButtons[i].setVisible(false));
      GenericComponents.updateGui(() -> this._setPoseButtons[i].setEnabled(false));
      GenericComponents.updateGui(() -> this._moveToPoseButtons[i].setVisible(false));
      GenericComponents.updateGui(() -> this._moveToPoseButtons[i].setEnabled(false));
    }

    int numCalibPoses = CalibInstallationNodeContribution.getNumCalibrationPoses();
    for (int interator = 0; interator < numCalibPoses; interator++) {
      int i = interator;
      GenericComponents.updateGui(() -> this._poseStatus[i].setVisible(true));
      GenericComponents.updateGui(() -> this._poseStatus[i].setEnabled(true));
      GenericComponents.updateGui(() -> this._setPoseButtons[i].setVisible(true));
      GenericComponents.updateGui(() -> this._setPoseButtons[i].setEnabled(true));
      GenericComponents.updateGui(() -> this._moveToPoseButtons[i].setVisible(true));
      GenericComponents.updateGui(() -> this._moveToPoseButtons[i].setEnabled(true));
    }
  }

  /**
   * Replaces the preview image on the set-poses tab.
   */
  void updatePreviewImage(final ImageIcon image) {
    GenericComponents.updateGui(() -> this._calibImagePreviewLabel.setIcon(image));
  }

  private static Box createDescriptionRow() {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(GenericComponents.createSmallHorizontalSpacer());
    JLabel descriptionLabel = new JLabel();
    // The maximum width makes the HTML text wrap inside the left column instead of widening it.
    descriptionLabel.setMaximumSize(new Dimension(355, 80));
    descriptionLabel.setText(
        "<html>" + "<body>Ensure that at least half of the image is covered by the calibration target" + "</body>" + "</html>");
    box.add(descriptionLabel);
    return box;
  }

  private static Box createPreviewImageRow(final JLabel previewLabel) {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(GenericComponents.createImagePreview(previewLabel, GenericComponents.getImagePlaceholder()));
    return box;
  }

  private Box createPrepareCalibrationFeedbackRow() {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(GenericComponents.createFeedbackLabel(_setPosesFeedbackField));
    return box;
  }

  /**
   * Creates a pose button whose starting text names the pose, counted from 1. Pose 0 in the
   * camera-on-robot case is called the detection pose; for example pose index 2 starts as "Calib.
   * pose 3 not found". A click teaches the pose under the button lock.
   */
  private Box createSetPoseButton(
      final JButton poseButton,
      final CalibInstallationNodeContribution contribution,
      final int calibPoseNumber) {
    String initialText;
    if (calibPoseNumber == 0) {
      if (CalibInstallationNodeContribution
          .getCalibrationCase() == CalibrationCase.CAMERA_ON_ROBOT) {
        initialText = "Detect. Pose not found";
      } else {
        initialText = "Calib. pose " + (calibPoseNumber + 1) + " not found";
      }
    } else {
      initialText = "Calib. pose " + (calibPoseNumber + 1) + " not found";
    }

    return GenericComponents.createGenericButton(
        poseButton, Style.BUTTON_SIZE,
        initialText,
        actionEvent -> {
          // When the lock is free it is taken with a reason and released in finally, so a failed
          // setCalibrationPose never leaves it held. The success message is only shown when
          // setCalibrationPose returns without a NullPointerException, whose message is shown
          // instead.
          if (!CalibInstallationNodeContribution.isButtonLocked()) {
            try {
              CalibInstallationNodeContribution.lockButtonCallback(
                  "setting calibration pose");
              contribution.setCalibrationPose(calibPoseNumber);
              updateFeedbackLabel(
                  "createSetPoseButton",
                  "Calibration pose " + (calibPoseNumber + 1) + " was successfully set",
                  null);
            } catch (NullPointerException e) {
              updateFeedbackLabel("createSetPoseButton", e.getMessage(), null);
            } finally {
              CalibInstallationNodeContribution.releaseButtonCallback();
            }
          } else {
            updateFeedbackLabel("createSetPoseButton",
                "Button logic for " + CalibInstallationNodeContribution.getButtonLockReason()
                    + " is already active",
                null);
          }
        });
  }

  /**
   * Refreshes the visible pose rows, indices 0 to count minus one, from the data model; hidden
   * rows are not touched.
   */
  void updatePoseButtonsToDataModel(final CalibInstallationNodeContribution contribution) {
    int numCalibPoses = CalibInstallationNodeContribution.getNumCalibrationPoses();
    for (int i = 0; i < numCalibPoses; i++) {
      updatePoseStatusByDataModel(contribution, i);
    }
  }

  /**
   * Moves the robot to a taught pose under the button lock. The lock is released in finally as
   * soon as moveToTaughtPose returns or throws, and a NullPointerException message goes to the
   * feedback areas.
   */
  private Box createMoveToPoseButton(
      final CalibInstallationNodeContribution contribution,
      final JButton button,
      final int calibPoseNumber) {
    return GenericComponents.createGenericButton(
        button, new Dimension(200, 40),
        "Move to pose",
        actionEvent -> {
          if (!CalibInstallationNodeContribution.isButtonLocked()) {
            try {
              CalibInstallationNodeContribution.lockButtonCallback(
                  "moving to user defined calibration pose");
              contribution.moveToTaughtPose(calibPoseNumber);
            } catch (NullPointerException e) {
              updateFeedbackLabel("createMoveToPoseButton", e.getMessage(), null);
            } finally {
              CalibInstallationNodeContribution.releaseButtonCallback();
            }
          } else {
            updateFeedbackLabel("createMoveToPoseButton",
                "Button logic for " + CalibInstallationNodeContribution.getButtonLockReason()
                    + " is already active",
                null);
          }
        });
  }

  /**
   * One row per pose: status LED, starting off, the set button and the move button, all for the
   * same pose number.
   */
  private Box createCalibPoseSetAndTestRow(
      final JLabel poseLed,
      final JButton setPoseButton,
      final JButton moveToPoseButton,
      final CalibInstallationNodeContribution contribution,
      final int calibPoseNumber) {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(GenericComponents.createImagePreview(poseLed, GenericComponents.getLedOffIcon()));
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(createSetPoseButton(setPoseButton, contribution, calibPoseNumber));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(createMoveToPoseButton(contribution, moveToPoseButton, calibPoseNumber));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    return box;
  }

  /**
   * Marks a pose as freshly set: green LED and "is set" text. If the pose is not set nothing
   * changes; a NullPointerException from the check turns the LED off and shows the exception
   * message.
   */
  void updatePoseStatusByNewPose(
      final CalibInstallationNodeContribution contribution, final int calibPoseNumber) {
    try {
      if (contribution.isCalibPoseSet(calibPoseNumber)) {
        GenericComponents.updateGui(() -> this._poseStatus[calibPoseNumber].setIcon(GenericComponents.getGreenLedIcon()));
        if (calibPoseNumber == 0 && CalibInstallationNodeContribution
            .getCalibrationCase() == CalibrationCase.CAMERA_ON_ROBOT) {
          GenericComponents.updateGui(() -> this._setPoseButtons[calibPoseNumber].setText("Detect. pose is set"));
        } else {
          GenericComponents.updateGui(() -> this._setPoseButtons[calibPoseNumber].setText("Calib. pose " + (calibPoseNumber + 1) + " is set"));
        }
      }
    } catch (NullPointerException e) {
      GenericComponents.updateGui(() -> this._poseStatus[calibPoseNumber].setIcon(GenericComponents.getLedOffIcon()));
      updateFeedbackLabel("updatePoseStatusByNewPose", e.getMessage(), null);
    }
  }

  /**
   * Sets the LED and text of one pose from the data model: green if set, red with "not found" if
   * not. A set pose keeps "is set" when its button text already contains "set" and shows "was
   * loaded" otherwise, so a pose taught here stays "is set" while one only found in the data model
   * reads "was loaded".
   */
  void updatePoseStatusByDataModel(
      final CalibInstallationNodeContribution contribution, final int calibPoseNumber) {
    try {
      String poseType;
      if (CalibInstallationNodeContribution.getCalibrationCase() == CalibrationCase.CAMERA_ON_ROBOT
          && calibPoseNumber == 0) {
        poseType = "Detect. pose";
      } else {
        poseType = "Calib. pose " + (calibPoseNumber + 1);
      }
      String poseStatus;
      if (contribution.isCalibPoseSet(calibPoseNumber)) {
        GenericComponents.updateGui(() -> this._poseStatus[calibPoseNumber].setIcon(GenericComponents.getGreenLedIcon()));
        // The check works because every text this view gives the buttons uses either "is set",
        // "not found" or "was loaded", and only the first contains "set".
        if (this._setPoseButtons[calibPoseNumber].getText().contains("set")) {
          poseStatus = " is set";
        } else {
          poseStatus = " was loaded";
        }
      } else {
        GenericComponents.updateGui(() -> this._poseStatus[calibPoseNumber].setIcon(GenericComponents.getRedLedIcon()));
        poseStatus = " not found";
      }
      GenericComponents.updateGui(() -> this._setPoseButtons[calibPoseNumber].setText(poseType + poseStatus));
    } catch (NullPointerException e) {
      // On a NullPointerException only the LED is turned off and the button text stays unchanged,
      // without any feedback message.
      GenericComponents.updateGui(() -> this._poseStatus[calibPoseNumber].setIcon(GenericComponents.getLedOffIcon()));
    }
  }

  /**
   * Builds the calibration tab: system status, robot-to-camera step, camera-to-ground step,
   * verification with safety offset and the feedback area.
   */
  private JPanel makeCalibrationPanel(final CalibInstallationNodeContribution contribution) {
    JPanel calibPanel = new JPanel();
    calibPanel.setLayout(new BoxLayout(calibPanel, BoxLayout.Y_AXIS));

    // system status
    calibPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibPanel.add(createSystemStatusHeader());
    calibPanel.add(createSystemStatusRow());

    // calibration cases camera to robot and camera to ground calibration
    calibPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibPanel.add(
        GenericComponents.createIconAndDescription(
            _calibCameraToRobotDescription, "", GenericComponents.DescriptionIcons.INFO));
    calibPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibPanel.add(createCalibRobToCamRow(contribution));
    // camera to ground related stuff, only shown for calib case CAMERA_NOT_ON_ROBOT
    _calibCaseVerticalSpacer = GenericComponents.createSmallVerticalSpacer();
    calibPanel.add(_calibCaseVerticalSpacer);
    _calibCamToGroundIconAndText = GenericComponents.createIconAndDescription(
        _calibCamToGroundLabel, "", GenericComponents.DescriptionIcons.INFO);
    calibPanel.add(_calibCamToGroundIconAndText);
    calibPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibPanel.add(createCalibCamToGroundRow(contribution));
    // Hidden right away for the camera-on-robot case so the tab does not show a step that case
    // does not use.
    if (CalibInstallationNodeContribution
        .getCalibrationCase() == CalibrationCase.CAMERA_ON_ROBOT) {
      deactivateCalibCamToGroundUI();
    }

    // verification
    calibPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibPanel.add(GenericComponents.createSmallVerticalSpacer());
    calibPanel.add(
        GenericComponents.createIconAndDescription(
            _verificationDescriptionText,
            "When the calibration process was finished successfully, you can verify the results. "
                + "Then the robot will move to a corner of the calibration target. "
                + "It is recommended to reduce the speed before verifying.",
            GenericComponents.DescriptionIcons.INFO));
    calibPanel.add(createVerifyCalibrationRowHeader());
    calibPanel.add(createVerifyCalibrationRow(contribution));
    calibPanel.add(GenericComponents.createTinyVerticalSpacer());

    // feedback label
    calibPanel.add(GenericComponents.createTinyVerticalSpacer());
    calibPanel.add(GenericComponents.createFeedbackLabel(_calibFeedbackField));

    return calibPanel;
  }

  private static Box createSystemStatusHeader() {
    Box box = GenericComponents.createLeftHorizontalBox();
    JLabel systemStatusHeader = new JLabel();
    systemStatusHeader.setText("System status");
    // Fixed to 350 by 40 by setting minimum, preferred and maximum size, so BoxLayout neither
    // stretches nor shrinks the header.
    systemStatusHeader.setPreferredSize(new Dimension(350, 40));
    systemStatusHeader.setMinimumSize(systemStatusHeader.getPreferredSize());
    systemStatusHeader.setMaximumSize(systemStatusHeader.getPreferredSize());
    systemStatusHeader.setFont(systemStatusHeader.getFont().deriveFont(Font.BOLD));
    box.add(systemStatusHeader);
    return box;
  }

  private Box createSystemStatusRow() {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(GenericComponents.createImagePreview(_systemStatusLed, GenericComponents.getLedOffIcon()));
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createDynamicSizedLabel(_systemStatus));
    return box;
  }

  /**
   * Redraws the calibration status rows and the calibration tab icon for the current case and
   * states read from the contribution. A case that is neither of the two shown only writes a
   * feedback message.
   */
  void updateCalibStatusRow(final CalibInstallationNodeContribution contribution) {
    switch (CalibInstallationNodeContribution.getCalibrationCase()) {
      // Camera on robot: one state drives the tab icon and the robot-to-camera row, grey when not
      // initialized, red when not set or corrupt, green when loaded or new; the camera-to-ground
      // status is hidden.
      case CAMERA_ON_ROBOT:
        switch (contribution.getCalibrationStateEih()) {
          case EIH_NOT_INITIALIZED:
            updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getGrayCircleNoBg());
            GenericComponents.updateGui(
                () -> this._calibRobToCamStatusLed.setIcon(GenericComponents.getLedOffIcon()));
            GenericComponents.updateGui(
                () -> this._calibRobToCamStatus.setText(
                    "No information, establish connection to uniVision first"));
            GenericComponents.updateGui(() -> this._calibCamToGroundStatus.setVisible(false));
            GenericComponents.updateGui(() -> this._calibCamToGroundStatusLed.setVisible(false));
            break;
          case EIH_NOT_SET:
            updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getRedLedIcon());
            GenericComponents.updateGui(
                () -> this._calibRobToCamStatusLed.setIcon(GenericComponents.getRedLedIcon()));
            GenericComponents.updateGui(
                () -> this._calibRobToCamStatus.setText("No previous calibration data was found"));
            GenericComponents.updateGui(() -> this._calibCamToGroundStatus.setVisible(false));
            GenericComponents.updateGui(() -> this._calibCamToGroundStatusLed.setVisible(false));
            break;
          case EIH_CORRUPT:
            updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getRedLedIcon());
            GenericComponents.updateGui(
                () -> this._calibRobToCamStatusLed.setIcon(GenericComponents.getRedLedIcon()));
            GenericComponents.updateGui(
                () -> this._calibRobToCamStatus.setText("The previous calibration attempt failed"));
            GenericComponents.updateGui(() -> this._calibCamToGroundStatus.setVisible(false));
            GenericComponents.updateGui(() -> this._calibCamToGroundStatusLed.setVisible(false));
            break;
          case EIH_LOADED:
            updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getGreenLedIcon());
            GenericComponents.updateGui(
                () -> this._calibRobToCamStatusLed.setIcon(GenericComponents.getGreenLedIcon()));
            GenericComponents.updateGui(
                () -> this._calibRobToCamStatus.setText("Calibration data was loaded"));
            GenericComponents.updateGui(() -> this._calibCamToGroundStatus.setVisible(false));
            GenericComponents.updateGui(() -> this._calibCamToGroundStatusLed.setVisible(false));
            break;
          case EIH_NEW:
            updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getGreenLedIcon());
            GenericComponents.updateGui(
                () -> this._calibRobToCamStatusLed.setIcon(GenericComponents.getGreenLedIcon()));
            GenericComponents.updateGui(
                () -> this._calibRobToCamStatus.setText("Calibration data was set"));
            GenericComponents.updateGui(() -> this._calibCamToGroundStatus.setVisible(false));
            GenericComponents.updateGui(() -> this._calibCamToGroundStatusLed.setVisible(false));
            break;
        }
        break;

      // Camera off robot: both status rows are shown and each of the two states picks its own row,
      // while the tab icon weighs both.
      case CAMERA_NOT_ON_ROBOT:
        {
          GenericComponents.updateGui(() -> this._calibCamToGroundStatus.setVisible(true));
          GenericComponents.updateGui(() -> this._calibCamToGroundStatusLed.setVisible(true));
          CalibrationStateEthCamToGround cameraToGroundState =
              contribution.getCalibStateCamToGround();
          CalibrationStateEthRobotToCamera cameraToRobotState =
              contribution.getCalibStateRobotCam();
          // The tab icon requested here is requested again by the switch on the camera-to-ground
          // state below, so that second choice is the one set last. For example robot-to-camera
          // loaded with ground not set asks for yellow here and red below.
          switch (cameraToRobotState) {
            case ETH_ROBOT_TO_CAMERA_NOT_INITIALIZED:
              if (cameraToGroundState
                  == CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_NOT_INITIALIZED) {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getGrayCircleNoBg());
              } else {
                if (cameraToGroundState
                    == CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_NOT_SET) {
                  updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getRedLedIcon());
                } else {
                  updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getYellowLedIcon());
                }
              }
              GenericComponents.updateGui(
                  () -> this._calibRobToCamStatusLed.setIcon(GenericComponents.getLedOffIcon()));
              GenericComponents.updateGui(
                  () -> this._calibRobToCamStatus.setText(
                      "No information, establish connection to uniVision first"));
              break;

            case ETH_ROBOT_TO_CAMERA_NOT_SET:
              updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getRedLedIcon());
              GenericComponents.updateGui(
                  () -> this._calibRobToCamStatusLed.setIcon(GenericComponents.getRedLedIcon()));
              GenericComponents.updateGui(
                  () -> this._calibRobToCamStatus.setText(
                      "No previous robot to camera calibration data was found"));
              break;

            case ETH_ROBOT_TO_CAMERA_CORRUPT:
              if ((cameraToGroundState
                      == CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_LOADED)
                  || (cameraToGroundState
                      == CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_NEW)) {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getYellowLedIcon());
              } else {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getRedLedIcon());
              }
              GenericComponents.updateGui(
                  () -> this._calibRobToCamStatusLed.setIcon(GenericComponents.getRedLedIcon()));
              GenericComponents.updateGui(
                  () -> this._calibRobToCamStatus.setText("Previous calibration attempt failed"));
              break;

            case ETH_ROBOT_TO_CAMERA_LOADED:
              if ((cameraToGroundState
                      == CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_LOADED)
                  || (cameraToGroundState
                      == CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_NEW)) {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getGreenLedIcon());
              } else {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getYellowLedIcon());
              }
              GenericComponents.updateGui(
                  () -> this._calibRobToCamStatusLed.setIcon(GenericComponents.getGreenLedIcon()));
              GenericComponents.updateGui(
                  () -> this._calibRobToCamStatus.setText(
                      "Robot to camera calibration data was loaded"));
              break;

            case ETH_ROBOT_TO_CAMERA_NEW:
              if ((cameraToGroundState
                      == CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_LOADED)
                  || (cameraToGroundState
                      == CalibrationStateEthCamToGround.ETH_CAMERA_TO_GROUND_NEW)) {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getGreenLedIcon());
              } else {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getYellowLedIcon());
              }
              GenericComponents.updateGui(
                  () -> this._calibRobToCamStatusLed.setIcon(GenericComponents.getGreenLedIcon()));
              GenericComponents.updateGui(
                  () -> this._calibRobToCamStatus.setText("Robot to camera calibration data was set"));
              break;
          }
          // Red when either step has no usable data, yellow when only one step is complete, green
          // when both are loaded or new; for example ground corrupt with robot-to-camera new gives
          // yellow.
          switch (cameraToGroundState) {
            case ETH_CAMERA_TO_GROUND_NOT_INITIALIZED:
              {
                if (cameraToRobotState
                    == CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_NOT_INITIALIZED) {
                  updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getGrayCircleNoBg());
                } else {
                  if (((cameraToRobotState
                          == CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_NOT_SET)
                      || (cameraToRobotState
                          == CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_CORRUPT))) {
                    updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getRedLedIcon());
                  } else {
                    updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getYellowLedIcon());
                  }
                }
                GenericComponents.updateGui(
                    () -> this._calibCamToGroundStatusLed.setIcon(GenericComponents.getLedOffIcon()));
                GenericComponents.updateGui(
                    () -> this._calibCamToGroundStatus.setText(
                        "No information, establish connection to uniVision first"));
                break;
              }
            case ETH_CAMERA_TO_GROUND_NOT_SET:
              updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getRedLedIcon());
              GenericComponents.updateGui(
                  () -> this._calibCamToGroundStatusLed.setIcon(GenericComponents.getRedLedIcon()));
              GenericComponents.updateGui(
                  () -> this._calibCamToGroundStatus.setText(
                      "No previous camera to ground calibration data was found"));
              break;
            case ETH_CAMERA_TO_GROUND_CORRUPT:
              if ((cameraToRobotState
                      == CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_LOADED)
                  || (cameraToRobotState
                      == CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_NEW)) {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getYellowLedIcon());
              } else {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getRedLedIcon());
              }
              GenericComponents.updateGui(
                  () -> this._calibCamToGroundStatusLed.setIcon(GenericComponents.getRedLedIcon()));
              GenericComponents.updateGui(
                  () -> this._calibCamToGroundStatus.setText("Previous calibration attempt failed"));
              break;
            case ETH_CAMERA_TO_GROUND_LOADED:
              if ((cameraToRobotState
                      == CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_LOADED)
                  || (cameraToRobotState
                      == CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_NEW)) {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getGreenLedIcon());
              } else {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getYellowLedIcon());
              }
              GenericComponents.updateGui(
                  () -> this._calibCamToGroundStatusLed.setIcon(GenericComponents.getGreenLedIcon()));
              GenericComponents.updateGui(
                  () -> this._calibCamToGroundStatus.setText("Camera to ground calibration data was loaded"));
              break;
            case ETH_CAMERA_TO_GROUND_NEW:
              if ((cameraToRobotState
                      == CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_LOADED)
                  || (cameraToRobotState
                      == CalibrationStateEthRobotToCamera.ETH_ROBOT_TO_CAMERA_NEW)) {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getGreenLedIcon());
              } else {
                updateTabbedPanelLed(TabId.CALIBRATION, GenericComponents.getYellowLedIcon());
              }
              GenericComponents.updateGui(
                  () -> this._calibCamToGroundStatusLed.setIcon(GenericComponents.getGreenLedIcon()));
              GenericComponents.updateGui(
                  () -> this._calibCamToGroundStatus.setText("Camera to ground calibration data was set"));
              break;
          }

          break;
        }
      default:
        updateFeedbackLabel(
            "updateCalibStatusRow",
            "Unknown calibration case: " + CalibInstallationNodeContribution.getCalibrationCase(),
            null);
        break;
    }
  }

  /**
   * Asks whether to guide the robot to the first pose; the button lock taken by the calibration
   * button is still held here. YES_OPTION is 0, the index of the first option, "Start guidance".
   * Both paths release the lock, the guidance path in finally.
   */
  void infoDialogBeforeCalibrationMovement(final CalibInstallationNodeContribution contribution) {
    String[] options = {"Start guidance", "Cancel"};
    int buttonClicked = GenericComponents.showOptionPane(
        "Robot can be guided to first calibration pose",
        JOptionPane.INFORMATION_MESSAGE, GenericComponents.getInfoIcon(), options);
    if (buttonClicked == JOptionPane.YES_OPTION) {
      try {
        contribution.moveToFirstCalibPoseStartCalibration();
      } catch (IllegalStateException e) {
        updateFeedbackLabel("createCalibCameraToRobotButton", e.getMessage(), null);
      } finally {
        CalibInstallationNodeContribution.releaseButtonCallback();
      }
    } else {
      // Cancel releases the lock before showing the abort notice, so the other buttons work again
      // while the dialog is open.
      CalibInstallationNodeContribution.releaseButtonCallback();
      GenericComponents.showOptionPane(
          "Robot to camera calibration aborted", JOptionPane.INFORMATION_MESSAGE,
          GenericComponents.getInfoIcon(), null);
    }
  }

  /**
   * Asks the user to confirm the target, naming it by the stored target index; the wording says
   * "placed" for the camera-on-robot case and "mounted" for the other. On Yes the lock stays held
   * and control passes to calibrationStartCallback; only No releases it here.
   */
  void startCalibrationDialog(final CalibInstallationNodeContribution contribution) {
    String popupMessage = "Message was not initialized, is calibration case selected?";
    if (CalibInstallationNodeContribution
        .getCalibrationCase() == CalibrationCase.CAMERA_ON_ROBOT) {
      popupMessage = "<html><body>Robot will move automatically to calibration poses. <br>"
          + "Do not change tabs or windows while calibration is running. <br>"
          + "Is "
          + this._calibTargetSelector.getItemAt(contribution.getPreviousCalibTargetFromDataModel())
          + " calibration target placed?</body></html>";
    } else if (CalibInstallationNodeContribution
        .getCalibrationCase() == CalibrationCase.CAMERA_NOT_ON_ROBOT) {
      popupMessage = "<html><body>Robot will move automatically to calibration poses. <br>"
          + "Do not change tabs or windows while calibration is running. <br>"
          + "Is "
          + this._calibTargetSelector.getItemAt(contribution.getPreviousCalibTargetFromDataModel())
          + " calibration target mounted?</body></html>";
    }

    String[] options = {"Yes", "No"};
    int buttonClicked = GenericComponents.showOptionPane(
        popupMessage, JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), options);
    if (buttonClicked == JOptionPane.YES_OPTION) {
      contribution.calibrationStartCallback();
    } else {
      // calibration aborted
      CalibInstallationNodeContribution.releaseButtonCallback();
      GenericComponents.showOptionPane(
          "Robot to camera calibration aborted", JOptionPane.INFORMATION_MESSAGE,
          GenericComponents.getInfoIcon(), null);
    }
  }

  /**
   * Starts the robot-to-camera calibration. The lock is taken before the system state check and
   * released at once if the state is not CALIB_POSE_AND_UNIVISION, in which case the console
   * message also names the actual state. Otherwise infoDialogBeforeCalibrationMovement continues
   * while the lock is held.
   */
  private Box createCalibCameraToRobotButton(final CalibInstallationNodeContribution contribution) {
    return GenericComponents.createGenericButton(
        _calibCamToRobotButton, Style.BUTTON_SIZE,
        "1. Calibrate camera to robot",
        actionEvent -> {
          if (!CalibInstallationNodeContribution.isButtonLocked()) {
            CalibInstallationNodeContribution.lockButtonCallback("starting calibration");
            if (contribution.getSystemState()
                != SystemState.CALIB_POSE_AND_UNIVISION) {
              CalibInstallationNodeContribution.releaseButtonCallback();
              updateFeedbackLabel(
                  "createCalibCameraToRobotButton",
                  "Calibration requirements not met, check system status",
                  "Calibration requirements not met, check system status: "
                      + contribution.getSystemState());
            } else {
              infoDialogBeforeCalibrationMovement(contribution);
            }
          } else {
            updateFeedbackLabel("createCalibCameraToRobotButton",
                "Button logic for " + CalibInstallationNodeContribution.getButtonLockReason()
                    + " is already active",
                null);
          }
        });
  }

  private Box createCalibRobToCamRow(final CalibInstallationNodeContribution contribution) {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(createCalibCameraToRobotButton(contribution));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(
        GenericComponents.createImagePreview(
            _calibRobToCamStatusLed, GenericComponents.getRedLedIcon()));
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createGenericDescription(_calibRobToCamStatus, "Init state"));
    return box;
  }

  /**
   * Asks whether the stored target is placed before starting the camera-to-ground calibration; No
   * only shows an abort notice. This button does not consult the button lock.
   */
  private Box createCalibCamToGroundCalibButton(final CalibInstallationNodeContribution contribution) {
    return GenericComponents.createGenericButton(
        _calibCamToGroundButton, Style.BUTTON_SIZE,
        "2. Calibrate camera to ground",
        actionEvent -> {
          String[] options = {"Yes", "No"};
          int buttonClicked = GenericComponents.showOptionPane(
              "Is " + this._calibTargetSelector
                  .getItemAt(contribution.getPreviousCalibTargetFromDataModel())
                  + " calibration target placed?",
              JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), options);
          if (buttonClicked == JOptionPane.YES_OPTION) {
            contribution.calibCamToObjGroundCallback();
          } else {
            GenericComponents.showOptionPane(
                "Camera to ground calibration aborted", JOptionPane.INFORMATION_MESSAGE,
                GenericComponents.getInfoIcon(), null);
          }
        });
  }

  private Box createCalibCamToGroundRow(final CalibInstallationNodeContribution contribution) {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(createCalibCamToGroundCalibButton(contribution));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(
        GenericComponents.createImagePreview(
            _calibCamToGroundStatusLed, GenericComponents.getRedLedIcon()));
    box.add(GenericComponents.createTinyHorizontalSpacer());
    box.add(GenericComponents.createGenericDescription(_calibCamToGroundStatus, "Init state"));
    return box;
  }

  /**
   * Shows the spacer, description and button of the camera-to-ground step; its status LED and
   * label are made visible by updateCalibStatusRow.
   */
  private void activateCalibCamToGroundUI() {
    GenericComponents.updateGui(() -> this._calibCaseVerticalSpacer.setVisible(true));
    GenericComponents.updateGui(() -> this._calibCaseVerticalSpacer.setEnabled(true));
    GenericComponents.updateGui(() -> this._calibCamToGroundIconAndText.setVisible(true));
    GenericComponents.updateGui(() -> this._calibCamToGroundIconAndText.setEnabled(true));
    GenericComponents.updateGui(() -> this._calibCamToGroundButton.setVisible(true));
  }

  /**
   * Hides the same three parts as activateCalibCamToGroundUI; used for the camera-on-robot case.
   */
  private void deactivateCalibCamToGroundUI() {
    GenericComponents.updateGui(() -> this._calibCaseVerticalSpacer.setVisible(false));
    GenericComponents.updateGui(() -> this._calibCaseVerticalSpacer.setEnabled(false));
    GenericComponents.updateGui(() -> this._calibCamToGroundIconAndText.setVisible(false));
    GenericComponents.updateGui(() -> this._calibCamToGroundIconAndText.setEnabled(false));
    GenericComponents.updateGui(() -> this._calibCamToGroundButton.setVisible(false));
  }

  /**
   * Returns true only for a new calibration, or for a loaded one after the user picks Proceed;
   * every other state shows a warning and returns false.
   */
  static boolean checkEihContinueToVerify(final CalibInstallationNodeContribution contribution) {
    boolean proceedVerification = false;
    switch (contribution.getCalibrationStateEih()) {
      case EIH_NOT_INITIALIZED:
        {
          GenericComponents.showOptionPane(
              "No calibration data found, establish connection to uniVision first",
              JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), null);
          break;
        }
      case EIH_NOT_SET:
        {
          GenericComponents.showOptionPane(
              "No calibration data found, so nothing to verify",
              JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), null);
          break;
        }
      case EIH_CORRUPT:
        {
          GenericComponents.showOptionPane(
              "Previous calibration attempt failed. Calibration data"
                  + " may be corrupt. Therefore verification is not safe.",
              JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), null);
          break;
        }
      case EIH_LOADED:
        {
          String[] userOptions = {"Proceed", "Cancel"};
          int buttonClicked = GenericComponents.showOptionPane(
              "You are about to verify loaded calibration results, do you want to proceed?",
              JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), userOptions);
          if (buttonClicked == JOptionPane.YES_OPTION) {
            proceedVerification = true;
          }
          break;
        }
      case EIH_NEW:
        proceedVerification = true;
        break;
      default:
        {
          GenericComponents.showOptionPane(
              "Could not read calibration status",
              JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), null);
          break;
        }
    }
    return proceedVerification;
  }

  /**
   * Returns true only when both robot-to-camera and camera-to-ground data are loaded or new. Both
   * new proceeds without asking, any other such pair asks first. Missing data gives a warning; any
   * other robot-to-camera state, corrupt included, shows a generic warning and returns false.
   */
  static boolean checkEthContinueToVerify(final CalibInstallationNodeContribution contribution) {
    boolean proceedVerification = false;
    switch (contribution.getCalibStateRobotCam()) {
      case ETH_ROBOT_TO_CAMERA_NOT_INITIALIZED:
        {
          GenericComponents.showOptionPane(
              "No calibration data found, establish connection to uniVision first",
              JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), null);
          break;
        }
      // With robot-to-camera not set the result is always false; only a not set, loaded or new
      // ground state gives a warning, and the other ground states return without a message.
      case ETH_ROBOT_TO_CAMERA_NOT_SET:
        {
          switch (contribution.getCalibStateCamToGround()) {
            case ETH_CAMERA_TO_GROUND_NOT_SET:
              {
                GenericComponents.showOptionPane(
                    "No robot to camera and camera to ground calibration data found, "
                        + "perform those calibrations first",
                    JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), null);
                break;
              }
            case ETH_CAMERA_TO_GROUND_LOADED:
            case ETH_CAMERA_TO_GROUND_NEW:
              {
                GenericComponents.showOptionPane(
                    "No robot to camera calibration data found, perform those calibrations first",
                    JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), null);
                break;
              }
            default:
              break;
          }
          break;
        }
      // Loaded robot-to-camera data needs a loaded or new ground calibration and a confirmation; a
      // ground state that is not set gives a warning, any other returns false silently.
      case ETH_ROBOT_TO_CAMERA_LOADED:
        {
          switch (contribution.getCalibStateCamToGround()) {
            case ETH_CAMERA_TO_GROUND_NOT_SET:
              {
                GenericComponents.showOptionPane(
                    "No camera to ground calibration data found, perform this calibration first",
                    JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), null);
                break;
              }
            case ETH_CAMERA_TO_GROUND_LOADED:
              {
                String[] userOptions = {"Proceed", "Cancel"};
                int buttonClicked = GenericComponents.showOptionPane(
                    "You are about to verify loaded robot to camera"
                        + " and camera to robot calibration results, do you want to proceed?",
                    JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), userOptions);
                if (buttonClicked == JOptionPane.YES_OPTION) {
                  proceedVerification = true;
                }
                break;
              }
            case ETH_CAMERA_TO_GROUND_NEW:
              {
                String[] userOptions = {"Proceed", "Cancel"};
                int buttonClicked = GenericComponents.showOptionPane(
                    "You are about to verify loaded robot to camera calibration results,"
                        + " do you want to proceed?",
                    JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), userOptions);
                if (buttonClicked == JOptionPane.YES_OPTION) {
                  proceedVerification = true;
                }
                break;
              }
            default:
              break;
          }
          break;
        }
      // New robot-to-camera data proceeds directly with new ground data and after confirmation
      // with loaded ground data.
      case ETH_ROBOT_TO_CAMERA_NEW:
        {
          switch (contribution.getCalibStateCamToGround()) {
            case ETH_CAMERA_TO_GROUND_NOT_SET:
              {
                GenericComponents.showOptionPane(
                    "No camera to ground calibration data found, perform this calibration first",
                    JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), null);
                break;
              }
            case ETH_CAMERA_TO_GROUND_LOADED:
              {
                String[] userOptions = {"Proceed", "Cancel"};
                int buttonClicked = GenericComponents.showOptionPane(
                    "You are about to verify loaded camera to robot calibration results,"
                        + " do you want to proceed?",
                    JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), userOptions);
                if (buttonClicked == JOptionPane.YES_OPTION) {
                  proceedVerification = true;
                }
                break;
              }
            case ETH_CAMERA_TO_GROUND_NEW:
              {
                proceedVerification = true;
                break;
              }
            default:
              break;
          }
          break;
        }
      default:
        {
          GenericComponents.showOptionPane(
              "Could not read calibration status",
              JOptionPane.WARNING_MESSAGE, GenericComponents.getWarningIcon(), null);
          break;
        }
    }

    return proceedVerification;
  }

  /**
   * Runs the check for the selected case only, thanks to the short-circuit, then takes the lock
   * for the guidance dialog. The lock is not held while the check dialogs are open and is released
   * after the dialog returns or on any exception, whose message is shown.
   */
  void verifyCalibrationCallback(final CalibInstallationNodeContribution contribution) {
    boolean proceed = ((CalibInstallationNodeContribution
        .getCalibrationCase() == CalibrationCase.CAMERA_ON_ROBOT)
        && checkEihContinueToVerify(contribution))
        || ((CalibInstallationNodeContribution
            .getCalibrationCase() == CalibrationCase.CAMERA_NOT_ON_ROBOT)
            && checkEthContinueToVerify(contribution));
    if (proceed) {
      CalibInstallationNodeContribution.lockButtonCallback("verifying calibration");
      try {
        infoDialogBeforeVerificationMovement(contribution);
        CalibInstallationNodeContribution.releaseButtonCallback();
      } catch (Exception error) {
        updateFeedbackLabel("verifyCalibrationCallback", error.getMessage(), null);
        CalibInstallationNodeContribution.releaseButtonCallback();
      }
    }
  }

  /**
   * Offers to guide the robot above the calibration target at a fixed height. heightOffset is 0.15
   * and is shown as Math.round(0.15 * 100.0) = 15 cm, so the value handed to the contribution is
   * in metres.
   */
  void infoDialogBeforeVerificationMovement(final CalibInstallationNodeContribution contribution)
      throws InterruptedException, IllegalStateException {
    double heightOffset = 0.15;
    String[] options = {"Start guidance", "Cancel"};
    int buttonClicked = GenericComponents.showOptionPane(
        "Robot can be guided " + Math.round(heightOffset * 100.0) + " cm above the calibration target",
        JOptionPane.INFORMATION_MESSAGE, GenericComponents.getInfoIcon(), options);
    if (buttonClicked == JOptionPane.YES_OPTION) {
      contribution.guideAboveCalibTargetVerification(heightOffset);
    } else {
      GenericComponents.showOptionPane(
          "Verification aborted", JOptionPane.INFORMATION_MESSAGE,
          GenericComponents.getInfoIcon(), null);
    }
  }

  /**
   * Offers guidance to the verified target pose. On Yes the stored safety offset, in millimetres,
   * is divided by 1000 and added to the third element of the caller's array in place: an offset of
   * 20 mm raises it by 0.02. On Cancel the button lock is released and an abort notice shown.
   */
  static void startVerifyCalibrationDialog(
      final Double[] calibTargetPoseData, final CalibInstallationNodeContribution contribution)
      throws InterruptedException {
    String popupMessage =
        "<html><body>You can guide the robot to the calibration target pose. <br>"
            + "Cancel if target was moved.</body></html>";
    String[] options =
        {
          "Start guidance", "Cancel"
        };
    int buttonClicked = GenericComponents.showOptionPane(
        popupMessage, JOptionPane.INFORMATION_MESSAGE, GenericComponents.getInfoIcon(), options);

    if (buttonClicked == JOptionPane.YES_OPTION) {
      calibTargetPoseData[2] =
          calibTargetPoseData[2] + contribution.readSafetyOffsetFromDataModel() / 1000.0;
      contribution.moveToCalibrationTargetVerification(calibTargetPoseData);
    } else {
      // verification aborted
      CalibInstallationNodeContribution.releaseButtonCallback();
      GenericComponents.showOptionPane(
          "Verification aborted", JOptionPane.INFORMATION_MESSAGE,
          GenericComponents.getInfoIcon(), null);
    }
  }

  /**
   * Only checks the lock; verifyCalibrationCallback takes it once the state checks have passed.
   */
  private Box createVerifyCalibrationButton(final CalibInstallationNodeContribution contribution) {
    return GenericComponents.createGenericButton(
        _verifyCalibrationButton, Style.BUTTON_SIZE,
        "3. Verify calibration",
        actionEvent -> {
          if (!CalibInstallationNodeContribution.isButtonLocked()) {
            verifyCalibrationCallback(contribution);
          } else {
            updateFeedbackLabel("createVerifyCalibrationButton",
                "Button logic for " + CalibInstallationNodeContribution.getButtonLockReason()
                    + " is already active",
                null);
          }
        });
  }

  /**
   * Opens the platform number keyboard for the safety offset on a mouse click; the contribution
   * supplies the keyboard and the callback that gets the value.
   */
  private Box createSafetyOffsetInputField(final CalibInstallationNodeContribution contribution) {
    return GenericComponents.createInputField(
        _inputFieldSafetyOffset, new MouseAdapter() {
          public void mouseClicked(MouseEvent mouseEvent) {
            KeyboardNumberInput<Double> keyboardInput = contribution.getKeyboardForSafetyOffset();
            keyboardInput.show(_inputFieldSafetyOffset, contribution.callbackForSafetyOffset());
          }
        });
  }

  /**
   * Shows the offset with Double.toString, so 20 appears as "20.0"; the value must not be null.
   */
  void updateSafetyOffsetInputField(final Double value) {
    GenericComponents.updateGui(() -> this._inputFieldSafetyOffset.setText(value.toString()));
  }

  void updateSafetyOffsetInputField(final Double value, final CalibInstallationNodeContribution contribution,
      final boolean isUserAction) {
    updateSafetyOffsetInputField(value);
    contribution.safetyOffsetChangedCallback(value, isUserAction);
  }

  private static Box createVerifyCalibrationRowHeader() {
    Box box = GenericComponents.createLeftHorizontalBox();
    // An empty area the size of a button keeps the offset header above the input field rather than
    // above the verify button.
    box.add(Box.createRigidArea(Style.BUTTON_SIZE));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(
        GenericComponents.createInputFieldsHeader(
            new JLabel(), Style.INPUT_BOX_SIZE,
            "Verification safety offset [mm]"));
    return box;
  }

  private Box createVerifyCalibrationRow(final CalibInstallationNodeContribution contribution) {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(createVerifyCalibrationButton(contribution));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(createSafetyOffsetInputField(contribution));
    // Fills the field from the data model as soon as the row is built.
    updateSafetyOffsetInputField(contribution.readSafetyOffsetFromDataModel());
    return box;
  }

  /**
   * Shows the combined system state on the calibration tab and the pose part of it on the
   * set-poses tab icon. The tab icon is green whenever poses are set, whatever the connection; the
   * system LED is red with neither poses nor connection, yellow with one of them and green with
   * both.
   */
  void updateSystemStatus(final CalibInstallationNodeContribution contribution) {
    SystemState state = contribution.getSystemState();
    switch (state) {
      case NO_CALIB_POSE_NO_UNIVISION:
        updateTabbedPanelLed(TabId.SET_CALIBRATION_POSES, GenericComponents.getRedLedIcon());
        GenericComponents.updateGui(() -> this._systemStatusLed.setIcon(GenericComponents.getRedLedIcon()));
        GenericComponents.updateGui(
            () -> this._systemStatus.setText(
                "Calibration poses are missing and connection to uniVision is not established, "
                    + "please fix connection first"));
        break;
      case NO_CALIB_POSE_BUT_UNIVISION:
        updateTabbedPanelLed(TabId.SET_CALIBRATION_POSES, GenericComponents.getRedLedIcon());
        GenericComponents.updateGui(() -> this._systemStatusLed.setIcon(GenericComponents.getYellowLedIcon()));
        GenericComponents.updateGui(
            () -> this._systemStatus.setText(
                "Connection to uniVision is established but calibration poses are missing, "
                    + "please set them first"));
        break;
      case CALIB_POSE_NO_UNIVISION:
        updateTabbedPanelLed(TabId.SET_CALIBRATION_POSES, GenericComponents.getGreenLedIcon());
        GenericComponents.updateGui(() -> this._systemStatusLed.setIcon(GenericComponents.getYellowLedIcon()));
        GenericComponents.updateGui(
            () -> this._systemStatus.setText(
                "Calibration poses are set but connection to uniVision is not established, "
                    + "please fix connection first"));
        break;
      case CALIB_POSE_AND_UNIVISION:
        updateTabbedPanelLed(TabId.SET_CALIBRATION_POSES, GenericComponents.getGreenLedIcon());
        GenericComponents.updateGui(() -> this._systemStatusLed.setIcon(GenericComponents.getGreenLedIcon()));
        GenericComponents.updateGui(
            () -> this._systemStatus.setText(
                "Connection to uniVision is established and "
                    + "calibration poses are set, you can proceed"));
        break;
      default:
        break;
    }
  }

  /**
   * Sets the texts of both steps for the camera-off-robot case; the HTML wrapper makes the labels
   * wrap long text.
   */
  void updateCalibDescriptionToEth() {
    String cameraToRobotText = "This calibration method requires two steps, both are "
        + "mandatory. This first step will teach the relation between the robot and the camera. "
        + "The progress can be checked in the feedback message field at the bottom of this page.";
    GenericComponents.updateGui(
        () -> this._calibCameraToRobotDescription.setText(
            "<html><body>" + cameraToRobotText + "</body></html>"));

    String cameraToGroundText = "This second step will teach the relation from the camera to "
        + "the object ground plane, where you place the calibration target. It is not necessary "
        + "to use the same calibration target for both steps. "
        + "When you use different targets ensure to always select the correct calibration target "
        + "in the calibration options tab.";
    GenericComponents.updateGui(
        () -> this._calibCamToGroundLabel.setText(
            "<html><body>" + cameraToGroundText + "</body></html>"));
  }

  /**
   * Sets the single description for the camera-on-robot case and leaves the camera-to-ground text
   * unchanged, since that block is hidden in this case.
   */
  void updateCalibDescriptionToEih() {
    String descriptionText = "This calibration method will teach the relation between the robot "
        + "and the camera, as well as the relation from the camera to the object ground plane. "
        + "The first calibration pose will be provided as a detection pose. Do not use "
        + "a different detection pose than the provided one. When starting the calibration, "
        + "the robot will move automatically to the set calibration poses. "
        + "<br>The progress can be checked in the feedback message field at the bottom of this "
        + "page.";
    GenericComponents.updateGui(
        () -> this._calibCameraToRobotDescription.setText(
            "<html><body>" + descriptionText + "</body></html>"));
  }

  /**
   * Builds the information tab: version row and processing instance status.
   */
  private JPanel makeInformationPanel(final CalibInstallationNodeContribution contribution) {
    JPanel infoPanel = new JPanel();
    infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));

    // versions
    infoPanel.add(GenericComponents.createTinyVerticalSpacer());
    infoPanel.add(createVersionsHeader());
    infoPanel.add(createVersionsRow(contribution));

    // Processing instance status
    infoPanel.add(GenericComponents.createSmallVerticalSpacer());
    infoPanel.add(
        GenericComponents.createInputFieldsHeader(
            new JLabel(), new Dimension(350, 40),
            "Status of Processing Instance"));
    infoPanel.add(createProcessingInstanceStatusRow());

    return infoPanel;
  }

  /**
   * The 400 by 150 text area holds the multi-line status list from
   * updateTextFieldProcessingInstanceStatus; the hint beside it is later rewritten with the device
   * host.
   */
  private Box createProcessingInstanceStatusRow() {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(
        GenericComponents.createTextField(
            _processingInstanceTextField, "Connect to uniVision first",
            new Dimension(400, 150)));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(
        GenericComponents.createIconAndDescription(
            _iconDescriptionMessage, "Check device web interface for more information",
            GenericComponents.DescriptionIcons.INFO));
    return box;
  }

  private static Box createVersionsHeader() {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(
        GenericComponents.createInputFieldsHeader(
            new JLabel(), new Dimension(300, 40),
            "uniVision version"));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(GenericComponents.createInputFieldsHeader(new JLabel(), Style.TEXT_BOX_SIZE, "URCap version"));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(GenericComponents.createInputFieldsHeader(new JLabel(), Style.TEXT_BOX_SIZE, "Polyscope version"));
    return box;
  }

  /**
   * The first field shows a placeholder until updateTextFieldFirmwareVersion sets the device
   * version; the other two versions are read once at build time.
   */
  private Box createVersionsRow(final CalibInstallationNodeContribution contribution) {
    Box box = GenericComponents.createLeftHorizontalBox();
    box.add(
        GenericComponents.createTextField(
            _firmwareVersion, "Connect to uniVision first",
            new Dimension(300, 40)));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(
        GenericComponents.createTextField(
            new JLabel(), CalibInstallationNodeContribution.getUrCapVersion(),
            Style.TEXT_BOX_SIZE));
    box.add(GenericComponents.createSmallHorizontalSpacer());
    box.add(GenericComponents.createTextField(new JLabel(), contribution.getPolyscopeVersion(), Style.TEXT_BOX_SIZE));
    return box;
  }

  void updateTextFieldFirmwareVersion(final String version) {
    GenericComponents.updateGui(() -> this._firmwareVersion.setText(version));
  }

  /**
   * With a device connection, joins the messages into one HTML text with a line break after each,
   * so ["a", "b"] becomes "<html>a<br>b<br></html>" and an empty list "<html></html>"; otherwise
   * shows the connect hint. The hint naming the device host is updated in both cases.
   */
  void updateTextFieldProcessingInstanceStatus(
      final List<String> infoMessages, final MainConnectionState mainConnectionState) {
    if (mainConnectionState == MainConnectionState.UNIVISION_CONNECTED) {
      // The list size is only the builder's starting capacity, not a limit on the text length.
      StringBuilder formattedInfoMessage = new StringBuilder(infoMessages.size());
      for (String infoMessage : infoMessages) {
        formattedInfoMessage.append(infoMessage + "<br>");
      }
      String replyMessage = "<html>" + formattedInfoMessage + "</html>";
      GenericComponents.updateGui(() -> this._processingInstanceTextField.setText(replyMessage));
    } else {
      GenericComponents.updateGui(() -> this._processingInstanceTextField.setText("Connect to uniVision first"));
    }
    String iconDescriptionMessage =
        "Check device web interface on " + ServerCom.INSTANCE.getHost()
            + " for more information";
    GenericComponents.updateGui(() -> this._iconDescriptionMessage.setText(iconDescriptionMessage));
  }
}
