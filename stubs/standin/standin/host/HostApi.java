// Part of the host program stand-in (the teach pendant program is not rebuilt here): the host API
// that the plug-in's services, views and contributions are handed, implemented plainly.
package standin.host;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeView;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.domain.InstallationAPI;
import com.ur.urcap.api.domain.ProgramAPI;
import com.ur.urcap.api.domain.SoftwareVersion;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.UserInterfaceAPI;
import com.ur.urcap.api.domain.ValueFactoryProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.feature.Feature;
import com.ur.urcap.api.domain.feature.FeatureContributionModel;
import com.ur.urcap.api.domain.feature.FeatureNotFoundException;
import com.ur.urcap.api.domain.function.Function;
import com.ur.urcap.api.domain.function.FunctionException;
import com.ur.urcap.api.domain.function.FunctionModel;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.undoredo.UndoRedoManager;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;
import com.ur.urcap.api.domain.userinteraction.RobotPositionCallback2;
import com.ur.urcap.api.domain.userinteraction.UserInteraction;
import com.ur.urcap.api.domain.userinteraction.inputvalidation.InputValidationFactory;
import com.ur.urcap.api.domain.userinteraction.inputvalidation.InputValidator;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.ur.urcap.api.domain.userinteraction.robot.movement.MovementCompleteEvent;
import com.ur.urcap.api.domain.userinteraction.robot.movement.RobotMovement;
import com.ur.urcap.api.domain.userinteraction.robot.movement.RobotMovementCallback;
import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.value.PoseFactory;
import com.ur.urcap.api.domain.value.expression.Expression;
import com.ur.urcap.api.domain.value.expression.ExpressionBuilder;
import com.ur.urcap.api.domain.value.expression.InvalidExpressionException;
import com.ur.urcap.api.domain.value.simple.Angle;
import com.ur.urcap.api.domain.value.simple.Length;
import com.ur.urcap.api.domain.variable.GlobalVariable;
import com.ur.urcap.api.domain.variable.Variable;
import com.ur.urcap.api.domain.variable.VariableException;
import com.ur.urcap.api.domain.variable.VariableFactory;
import com.ur.urcap.api.domain.variable.VariableFilter;
import com.ur.urcap.api.domain.variable.VariableModel;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class HostApi implements InstallationAPIProvider, ProgramAPIProvider, ViewAPIProvider, UserInterfaceAPI, SystemAPI,
        SoftwareVersion, InstallationAPI, ProgramAPI, ValueFactoryProvider, PoseFactory, UserInteraction, RobotMovement,
        KeyboardInputFactory, InputValidationFactory, FeatureContributionModel, FunctionModel, VariableModel,
        VariableFactory, UndoRedoManager {

    public final ProgramTree programTree = new ProgramTree(this);
    public final List<SwingProgramNodeService<?, ?>> programServices = new ArrayList<>();
    public final Map<String, Values.NamedFeature> features = new LinkedHashMap<>();
    public final Map<String, Values.ScriptFunction> functions = new LinkedHashMap<>();
    public final List<Values.Global> globals = new ArrayList<>();
    public InstallationNodeContribution installation;
    /** The stand-in robot's tool pose and joint angles. */
    public volatile Values.ScriptPose robotPose = new Values.ScriptPose(0.3, -0.1, 0.4, 0.0, 3.1416, 0.0);
    public volatile Values.Joints robotJoints = new Values.Joints(0.0, -1.5708, 1.5708, -1.5708, -1.5708, 0.0);

    /** Creates the installation node through its service and builds its screen in the panel. */
    public <C extends InstallationNodeContribution, V extends SwingInstallationNodeView<C>> C install(
            SwingInstallationNodeService<C, V> service, DataModel model, JPanel panel) {
        service.configureContribution(new com.ur.urcap.api.contribution.installation.ContributionConfiguration() { });
        V view = service.createView(this);
        C contribution = service.createInstallationNode(this, view, model,
                new com.ur.urcap.api.contribution.installation.CreationContext() { });
        installation = contribution;
        view.buildUI(panel, contribution);
        return contribution;
    }

    @Override
    public UserInterfaceAPI getUserInterfaceAPI() {
        return this;
    }

    @Override
    public SystemAPI getSystemAPI() {
        return this;
    }

    @Override
    public InstallationAPI getInstallationAPI() {
        return this;
    }

    @Override
    public ProgramAPI getProgramAPI() {
        return this;
    }

    @Override
    public SoftwareVersion getSoftwareVersion() {
        return this;
    }

    @Override
    public int getMajorVersion() {
        // The version is fixed at 5.11.0 with build 0, whereas the host reports the software that
        // is actually installed.
        return 5;
    }

    @Override
    public int getMinorVersion() {
        return 11;
    }

    @Override
    public int getBugfixVersion() {
        return 0;
    }

    @Override
    public int getBuildNumber() {
        return 0;
    }

    @Override
    public FeatureContributionModel getFeatureContributionModel() {
        return this;
    }

    @Override
    public FunctionModel getFunctionModel() {
        return this;
    }

    @Override
    public ValueFactoryProvider getValueFactoryProvider() {
        return this;
    }

    @Override
    public ProgramModel getProgramModel() {
        return programTree;
    }

    @Override
    public VariableModel getVariableModel() {
        return this;
    }

    @Override
    public UndoRedoManager getUndoRedoManager() {
        return this;
    }

    @Override
    public <T extends InstallationNodeContribution> T getInstallationNode(Class<T> installationNodeClass) {
        return installationNodeClass.cast(installation);
    }

    @Override
    public UserInteraction getUserInteraction() {
        return this;
    }

    @Override
    public PoseFactory getPoseFactory() {
        return this;
    }

    @Override
    public Pose createPose(double x, double y, double z, double rx, double ry, double rz, Length.Unit lengthUnit, Angle.Unit angleUnit) {
        // The unit arguments are ignored and the six numbers are kept as given, whereas the API's
        // pose factory reads them in the named length and angle units.
        return new Values.ScriptPose(x, y, z, rx, ry, rz);
    }

    @Override
    public ExpressionBuilder createExpressionBuilder() {
        StringBuilder text = new StringBuilder();
        return new ExpressionBuilder() {
            @Override
            public ExpressionBuilder append(String expressionPart) {
                text.append(expressionPart);
                return this;
            }

            @Override
            public Expression build() throws InvalidExpressionException {
                // Only an empty or blank text is rejected; the host's builder also rejects text
                // that is not a valid expression.
                if (text.toString().isBlank()) {
                    throw new InvalidExpressionException("The expression is empty");
                }
                return new Values.Text(text.toString());
            }
        };
    }

    @Override
    public KeyboardInputFactory getKeyboardInputFactory() {
        return this;
    }

    @Override
    public KeyboardTextInput createIPAddressKeyboardInput() {
        return new Keyboard.Text();
    }

    @Override
    public KeyboardTextInput createStringKeyboardInput() {
        return new Keyboard.Text();
    }

    @Override
    public KeyboardNumberInput<Integer> createPositiveIntegerKeypadInput() {
        return new Keyboard<>(text -> {
            int value = Integer.parseInt(text.trim());
            if (value < 0) {
                throw new NumberFormatException("negative");
            }
            return value;
        });
    }

    @Override
    public KeyboardNumberInput<Double> createDoubleKeypadInput() {
        return new Keyboard<>(text -> Double.valueOf(text.trim()));
    }

    @Override
    public InputValidationFactory getInputValidationFactory() {
        return this;
    }

    @Override
    public InputValidator<Integer> createIntegerRangeValidator(int minValue, int maxValue) {
        return new Range<>(minValue, maxValue);
    }

    @Override
    public InputValidator<Double> createDoubleRangeValidator(double minValue, double maxValue) {
        return new Range<>(minValue, maxValue);
    }

    private record Range<T extends Number>(double min, double max) implements InputValidator<T> {
        @Override
        public boolean isValid(T value) {
            return value.doubleValue() >= min && value.doubleValue() <= max;
        }

        @Override
        public String getMessage(T value) {
            return "Enter a value from " + min + " to " + max;
        }
    }

    /** The user moves the robot and confirms its pose; without a display the current pose is taken. */
    @Override
    public void getUserDefinedRobotPosition(RobotPositionCallback2 callback) {
        // A text dialog stands in for the host's robot positioning screen. Cancelling the dialog
        // gives null, so neither the pose nor the callback is touched, and a text that
        // ScriptPose.parse cannot read fails there.
        String pose = GraphicsEnvironment.isHeadless() ? robotPose.toString() : (String) JOptionPane.showInputDialog(null,
                "Move the robot, then confirm its pose", "Robot position", JOptionPane.PLAIN_MESSAGE, null, null, robotPose);
        if (pose != null) {
            robotPose = Values.ScriptPose.parse(pose);
            callback.onOk(new Values.Position(robotPose, robotJoints));
        }
    }

    @Override
    public RobotMovement getRobotMovement() {
        return this;
    }

    /** Moves the stand-in robot to the pose; onComplete follows on the event thread, as after the move screen. */
    @Override
    public void requestUserToMoveRobot(Pose pose, RobotMovementCallback callback) {
        // The pose is taken at once, with no move screen for the user to confirm. A pose not made
        // by createPose fails this cast with ClassCastException.
        robotPose = (Values.ScriptPose) pose;
        System.out.println("Robot moved to " + pose);
        SwingUtilities.invokeLater(() -> callback.onComplete(new MovementCompleteEvent() { }));
    }

    @Override
    public Feature getFeature(String key) {
        return features.get(key);
    }

    @Override
    public Feature addFeature(String key, String suggestedName, Pose pose) {
        if (features.containsKey(key)) {
            throw new IllegalArgumentException("Feature " + key + " exists already");
        }
        Values.NamedFeature feature = new Values.NamedFeature(suggestedName, pose);
        features.put(key, feature);
        return feature;
    }

    @Override
    public void updateFeature(String key, Pose newPose) {
        Values.NamedFeature feature = features.get(key);
        if (feature == null) {
            throw new FeatureNotFoundException("No feature " + key);
        }
        feature.pose = newPose;
    }

    @Override
    public void removeFeature(String key) {
        if (features.remove(key) == null) {
            throw new FeatureNotFoundException("No feature " + key);
        }
    }

    @Override
    public Function getFunction(String name) {
        return functions.get(name);
    }

    @Override
    public Function addFunction(String name, String... argumentNames) throws FunctionException {
        if (functions.containsKey(name)) {
            throw new FunctionException("Function " + name + " exists already");
        }
        Values.ScriptFunction function = new Values.ScriptFunction(name, argumentNames);
        functions.put(name, function);
        return function;
    }

    @Override
    public VariableFactory getVariableFactory() {
        return this;
    }

    @Override
    public Collection<Variable> get(VariableFilter filter) {
        return globals.stream().filter(filter::accept).collect(Collectors.toList());
    }

    @Override
    public GlobalVariable createGlobalVariable(String name, Expression initialValue) throws VariableException {
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new VariableException("Not a variable name: " + name);
        }
        Values.Global variable = new Values.Global(name, initialValue);
        globals.add(variable);
        return variable;
    }

    @Override
    public void recordChanges(UndoableChanges changes) {
        // The changes run at once but form no undo step, unlike the host's manager, which records
        // them as one undoable change.
        changes.executeChanges();
    }
}
