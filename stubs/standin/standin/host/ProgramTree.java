// Part of the host program stand-in (the teach pendant program is not rebuilt here): the robot
// program's node tree, its built-in nodes and its script.
package standin.host;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.program.nodes.CommentNode;
import com.ur.urcap.api.domain.program.nodes.HaltNode;
import com.ur.urcap.api.domain.program.nodes.ProgramNode;
import com.ur.urcap.api.domain.program.nodes.ProgramNodeFactory;
import com.ur.urcap.api.domain.program.nodes.URCapProgramNode;
import com.ur.urcap.api.domain.program.nodes.builtin.AssignmentNode;
import com.ur.urcap.api.domain.program.nodes.builtin.IfNode;
import com.ur.urcap.api.domain.program.nodes.builtin.LoopNode;
import com.ur.urcap.api.domain.program.nodes.builtin.PopupNode;
import com.ur.urcap.api.domain.program.structure.TreeNode;
import com.ur.urcap.api.domain.program.structure.TreeStructureException;
import com.ur.urcap.api.domain.value.expression.Expression;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JPanel;

public class ProgramTree implements ProgramModel, ProgramNodeFactory {
    private final HostApi api;
    private final Map<ProgramNodeContribution, Plugin> pluginNodes = new IdentityHashMap<>();
    private boolean childrenAllowedOfNextNode = true;
    /** The nodes inserted at the top of the program, in order. */
    public final List<Plugin> program = new ArrayList<>();

    ProgramTree(HostApi api) {
        this.api = api;
    }

    /** Creates a node through its service, as inserting it in the program does, and appends it. */
    public Plugin insert(SwingProgramNodeService<?, ?> service) {
        Plugin node = create(service);
        program.add(node);
        return node;
    }

    private <C extends ProgramNodeContribution, V extends SwingProgramNodeView<C>> Plugin create(SwingProgramNodeService<C, V> service) {
        boolean[] childrenAllowed = {true};
        // Only the children-allowed setting is kept; any other setting a service makes here is
        // dropped, unlike PolyScope, which applies its contribution configuration to the node.
        service.configureContribution(allowed -> childrenAllowed[0] = allowed);
        V view = service.createView(api);
        boolean outer = childrenAllowedOfNextNode;
        childrenAllowedOfNextNode = childrenAllowed[0];
        // Each node starts from an empty data model with creation type NEW, while PolyScope also
        // creates nodes with other creation types when a program is loaded or nodes are copied,
        // and passes the stored data model then.
        C contribution = service.createNode(api, view, new MapDataModel(), () -> CreationContext.NodeCreationType.NEW);
        Plugin node = (Plugin) getRootTreeNode(contribution);
        childrenAllowedOfNextNode = outer;
        node.contribution = contribution;
        node.title = service.getTitle(Locale.ENGLISH);
        node.viewBuilder = panel -> view.buildUI(panel, () -> contribution);
        return node;
    }

    /** The whole robot program: the installation's script, the global variables, then every node's. */
    public String script() {
        TextScriptWriter writer = new TextScriptWriter();
        writer.appendLine("def evnevex_robot_program():");
        if (api.installation != null) {
            api.installation.generateScript(writer);
        }
        for (Values.Global global : api.globals) {
            writer.appendLine("global " + global.getDisplayName() + " = " + global.initialValue());
        }
        for (Plugin node : program) {
            node.write(writer);
        }
        writer.end();
        return writer.toString();
    }

    @Override
    public ProgramNodeFactory getProgramNodeFactory() {
        return this;
    }

    @Override
    public TreeNode getRootTreeNode(ProgramNodeContribution contribution) {
        return pluginNodes.computeIfAbsent(contribution, key -> new Plugin(childrenAllowedOfNextNode));
    }

    @Override
    public IfNode createIfNode() {
        return new If();
    }

    @Override
    public PopupNode createPopupNode() {
        return new Popup();
    }

    @Override
    public LoopNode createLoopNode() {
        return new Loop();
    }

    @Override
    public AssignmentNode createAssignmentNode() {
        return new Assignment();
    }

    @Override
    public CommentNode createCommentNode() {
        return new Comment();
    }

    @Override
    public HaltNode createHaltNode() {
        return new Halt();
    }

    @Override
    public URCapProgramNode createURCapProgramNode(Class<? extends SwingProgramNodeService<?, ?>> serviceClass) {
        for (SwingProgramNodeService<?, ?> service : api.programServices) {
            if (serviceClass.isInstance(service)) {
                return create(service);
            }
        }
        throw new IllegalArgumentException("No registered program node service " + serviceClass.getName());
    }

    /** A built-in node writes its script line, and a block node its children and "end" too. */
    public static class Node implements TreeNode, ProgramNode {
        public final List<Node> children = new ArrayList<>();
        private final boolean childrenAllowed;
        String line = "";

        Node(boolean childrenAllowed) {
            this.childrenAllowed = childrenAllowed;
        }

        @Override
        public TreeNode addChild(ProgramNode child) throws TreeStructureException {
            if (!childrenAllowed) {
                throw new TreeStructureException(this + " cannot hold child nodes");
            }
            children.add((Node) child);
            return (Node) child;
        }

        public void write(TextScriptWriter writer) {
            if (!childrenAllowed) {
                writer.appendLine(line);
                return;
            }
            writer.appendLine(line);
            for (Node child : children) {
                child.write(writer);
            }
            writer.end();
        }

        @Override
        public String toString() {
            return line;
        }
    }

    /** A node of this plug-in, which writes its own script. */
    public static class Plugin extends Node implements URCapProgramNode {
        public ProgramNodeContribution contribution;
        public String title;
        public Consumer<JPanel> viewBuilder;

        Plugin(boolean childrenAllowed) {
            super(childrenAllowed);
        }

        @Override
        public void write(TextScriptWriter writer) {
            Node outer = writer.current;
            writer.current = this;
            contribution.generateScript(writer);
            writer.current = outer;
        }

        @Override
        public String toString() {
            return title + (contribution.isDefined() ? "" : "  (undefined)");
        }
    }

    private record Line(String text) implements LoopNode.Config, AssignmentNode.Config {
        @Override
        public String toString() {
            return text;
        }
    }

    static class If extends Node implements IfNode {
        If() {
            super(true);
        }

        @Override
        public void setExpression(Expression expression) {
            line = "if " + expression + ":";
        }
    }

    static class Loop extends Node implements LoopNode {
        Loop() {
            super(true);
        }

        @Override
        public ConfigFactory getConfigFactory() {
            // The evaluateContinuously argument is ignored, so both kinds of loop give the same
            // plain while line, whereas PolyScope also checks a continuously evaluated condition
            // while the loop body runs.
            return (expression, evaluateContinuously) -> new Line("while " + expression + ":");
        }

        @Override
        public void setConfig(Config config) {
            line = config.toString();
        }
    }

    static class Assignment extends Node implements AssignmentNode {
        Assignment() {
            super(false);
        }

        @Override
        public ConfigFactory getConfigFactory() {
            return (variable, expression) -> new Line(variable.getDisplayName() + " = " + expression);
        }

        @Override
        public void setConfig(Config config) {
            line = config.toString();
        }
    }

    static class Popup extends Node implements PopupNode {
        private String message = "";
        private Type type;

        Popup() {
            super(false);
        }

        @Override
        public PopupNode setMessage(String message) {
            this.message = message;
            return this;
        }

        @Override
        public void setType(Type type) {
            this.type = type;
        }

        @Override
        public void write(TextScriptWriter writer) {
            boolean error = type == Type.ERROR;
            writer.appendLine("popup(\"" + message + "\", title=\"" + (error ? "Error" : "Message") + "\", error="
                    + (error ? "True" : "False") + ", blocking=True)");
        }

        @Override
        public String toString() {
            return "popup: " + message;
        }
    }

    static class Comment extends Node implements CommentNode {
        Comment() {
            super(false);
        }

        @Override
        public CommentNode setComment(String comment) {
            line = "# " + comment;
            return this;
        }
    }

    static class Halt extends Node implements HaltNode {
        Halt() {
            super(false);
            line = "halt";
        }
    }
}
