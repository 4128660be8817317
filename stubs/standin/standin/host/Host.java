// Stand-in for the teach pendant host program, which is not rebuilt here: the start. It loads the
// plug-in in an OSGi framework, shows its installation screen and a program part with one insert
// button per program node, shows and prints the robot program, and stands in for the controller's
// script port.
package standin.host;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class Host {
    private final HostApi api;
    private final DefaultMutableTreeNode programRoot = new DefaultMutableTreeNode("Robot Program");
    private final JTree programTree = new JTree(programRoot);
    private final JPanel nodeView = new JPanel(new BorderLayout());
    private final JLabel nodeDefined = new JLabel(" ");
    private final Map<ProgramTree.Plugin, JPanel> nodePanels = new HashMap<>();
    private ProgramTree.Plugin shownNode;

    /** Argument: the installation's settings file, by default stubs/installation.properties. */
    public static void main(String[] args) throws Exception {
        MapDataModel installationModel = MapDataModel.read(Path.of(args.length > 0 ? args[0] : "stubs/installation.properties"));
        PluginLoader plugin = new PluginLoader();
        HostApi api = new HostApi();
        api.programServices.addAll(plugin.programServices);
        new ScriptPort();
        SwingUtilities.invokeLater(() -> new Host(api).show(plugin, installationModel));
    }

    private Host(HostApi api) {
        this.api = api;
    }

    private void show(PluginLoader plugin, MapDataModel installationModel) {
        String title = plugin.installationService.getTitle(Locale.ENGLISH);
        JPanel installationPanel = new JPanel();
        InstallationNodeContribution installation = api.install(plugin.installationService, installationModel, installationPanel);

        JTabbedPane parts = new JTabbedPane();
        parts.addTab("Installation: " + title, installationPanel);
        parts.addTab("Program", programPart());
        parts.addChangeListener(change -> {
            boolean installationShown = parts.getSelectedIndex() == 0;
            if (installationShown) {
                showNode(null);
                installation.openView();
            } else {
                installation.closeView();
                Object selected = programTree.getLastSelectedPathComponent();
                showNode(selected == null ? null : (ProgramTree.Node) ((DefaultMutableTreeNode) selected).getUserObject());
            }
        });

        JFrame frame = new JFrame("Teach pendant stand-in: " + title);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(parts);
        frame.setSize(1280, 900);
        frame.setVisible(true);
        installation.openView();
    }

    private JSplitPane programPart() {
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        for (SwingProgramNodeService<?, ?> service : api.programServices) {
            JButton insert = new JButton("Insert " + service.getTitle(Locale.ENGLISH));
            insert.addActionListener(click -> {
                ProgramTree.Plugin node = api.programTree.insert(service);
                refreshTree();
                DefaultMutableTreeNode inserted = (DefaultMutableTreeNode) programRoot.getChildAt(programRoot.getChildCount() - 1);
                programTree.setSelectionPath(new TreePath(inserted.getPath()));
                showNode(node);
            });
            buttons.add(insert);
        }
        JButton script = new JButton("Script");
        script.addActionListener(click -> {
            String program = api.programTree.script();
            System.out.println(program);
            JTextArea text = new JTextArea(program);
            text.setEditable(false);
            JScrollPane scroll = new JScrollPane(text);
            scroll.setPreferredSize(new Dimension(900, 650));
            JOptionPane.showMessageDialog(programTree, scroll, "Robot program", JOptionPane.PLAIN_MESSAGE);
        });
        buttons.add(script);

        programTree.addTreeSelectionListener(selection -> {
            DefaultMutableTreeNode selected = (DefaultMutableTreeNode) selection.getPath().getLastPathComponent();
            Object node = selected.getUserObject();
            showNode(node instanceof ProgramTree.Node ? (ProgramTree.Node) node : null);
        });
        JPanel left = new JPanel(new BorderLayout());
        left.add(new JScrollPane(programTree), BorderLayout.CENTER);
        left.add(buttons, BorderLayout.SOUTH);
        nodeView.add(nodeDefined, BorderLayout.NORTH);
        JSplitPane programPart = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, nodeView);
        programPart.setDividerLocation(360);
        return programPart;
    }

    /** Closes the view of the node left and opens the view of the plug-in node shown. */
    private void showNode(ProgramTree.Node node) {
        if (shownNode != null) {
            shownNode.contribution.closeView();
            nodeView.remove(nodePanels.get(shownNode));
            shownNode = null;
        }
        nodeDefined.setText(" ");
        if (node instanceof ProgramTree.Plugin plugin) {
            JPanel panel = nodePanels.computeIfAbsent(plugin, key -> {
                JPanel view = new JPanel();
                key.viewBuilder.accept(view);
                return view;
            });
            nodeView.add(panel, BorderLayout.CENTER);
            plugin.contribution.openView();
            // Whether the node is defined is read only when the node is shown, and it appears as
            // text; the teach pendant marks undefined nodes in the program tree itself. After an
            // edit, the label stays stale until the node is selected again.
            nodeDefined.setText(plugin.title + ": " + (plugin.contribution.isDefined() ? "defined" : "undefined"));
            shownNode = plugin;
        }
        nodeView.revalidate();
        nodeView.repaint();
        programTree.repaint();
    }

    private void refreshTree() {
        programRoot.removeAllChildren();
        for (ProgramTree.Node node : api.programTree.program) {
            programRoot.add(treeNode(node));
        }
        ((DefaultTreeModel) programTree.getModel()).reload();
        for (int row = 0; row < programTree.getRowCount(); row++) {
            programTree.expandRow(row);
        }
    }

    private static DefaultMutableTreeNode treeNode(ProgramTree.Node node) {
        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node);
        for (ProgramTree.Node child : node.children) {
            treeNode.add(treeNode(child));
        }
        return treeNode;
    }
}
