/*
 * Builds the Swing pieces shared across the contribution's screens: left-aligned horizontal boxes
 * that wrap caller-supplied labels, buttons and fields, rigid spacers sized from Style, icons
 * loaded from classpath images, and a modal option dialog. Most builders configure the component
 * passed in and return a Box containing it, so the caller keeps the reference for later updates.
 * It also has thread helpers: updateGui runs work on the Swing event dispatch thread and
 * runInBackground runs it on a fresh thread. Alongside these are timestamped console logging and a
 * key-delimited substring parser.
 */
package com.evnevex.robot.vision.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;

/**
 * Class to hold components which are used in a generic way and can be reused within the contributions e.g. an
 * Image Placeholder or spacers with different size and axis, but will only be used to create the components and
 * do not hold any state, e.g. like InputFields would do, therefore they are collected as static methods.
 */
public class GenericComponents {

    /**
     * DateTimeFormatter is immutable, so this one shared instance can format timestamps from any
     * thread. The pattern gives 24-hour time such as 14:05:09.
     */
    private static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    // Console color codes
    private static final String ANSI_BLUE = "\u001B[34m";
    private static final String ANSI_RESET = "\u001B[0m";
    private static final String ANSI_BLACK = "\u001B[30m";
    private static final String ANSI_RED = "\u001B[31m";
    private static final String ANSI_GREEN = "\u001B[32m";
    private static final String ANSI_YELLOW = "\u001B[33m";
    private static final String ANSI_PURPLE = "\u001B[35m";
    private static final String ANSI_CYAN = "\u001B[36m";
    private static final String ANSI_WHITE = "\u001B[37m";

    /**
     * Nearly every builder here starts from this box. LEFT_ALIGNMENT lets it line up on the left
     * edge when it is placed in a vertical BoxLayout container alongside others built the same
     * way.
     */
    public static Box createLeftHorizontalBox() {
        Box horizontalBox = Box.createHorizontalBox();
        horizontalBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        return horizontalBox;
    }

    /**
     * Rigid areas keep a fixed size in BoxLayout, unlike glue. The dimensions come from Style
     * constants, so spacing is changed there.
     */
    public static Component createTinyVerticalSpacer() {
        return Box.createRigidArea(Style.TINY_VERTICAL_SPACE);
    }

    public static Component createSmallVerticalSpacer() {
        return Box.createRigidArea(Style.SMALL_VERTICAL_SPACE);
    }

    public static Component createBigVerticalSpacer() {
        return Box.createRigidArea(Style.BIG_VERTICAL_SPACE);
    }

    public static Component createTinyHorizontalSpacer() {
        return Box.createRigidArea(Style.TINY_HORIZONTAL_SPACE);
    }

    public static Component createSmallHorizontalSpacer() {
        return Box.createRigidArea(Style.SMALL_HORIZONTAL_SPACE);
    }

    public static Component createBigHorizontalSpacer() {
        return Box.createRigidArea(Style.BIG_HORIZONTAL_SPACE);
    }

    /**
     * Turns the caller's JTextArea into a read-only, transparent, word-wrapping label that cannot
     * take focus, and fills it with italic placeholder text. The caller keeps the reference and
     * replaces the text later with setText.
     */
    public static Component createFeedbackLabel(JTextArea textAreaFeedbackLabel) {
        Box horizontalBox = createLeftHorizontalBox();
        textAreaFeedbackLabel.setWrapStyleWord(true);
        textAreaFeedbackLabel.setLineWrap(true);
        textAreaFeedbackLabel.setOpaque(false);
        textAreaFeedbackLabel.setEditable(false);
        textAreaFeedbackLabel.setFocusable(false);
        textAreaFeedbackLabel.setText("Feedback message will appear here ...");
        textAreaFeedbackLabel.setFont(textAreaFeedbackLabel.getFont().deriveFont(Font.ITALIC));
        // A fixed preferred size makes longer messages wrap inside this area instead of widening
        // the row.
        textAreaFeedbackLabel.setPreferredSize(Style.LABEL_SIZE);
        horizontalBox.add(textAreaFeedbackLabel);
        return horizontalBox;
    }

    /**
     * Offers four fixed target entries. The selected index follows this array order, so reordering
     * or inserting entries changes what an index means to any code that reads getSelectedIndex.
     */
    public static JComboBox<String> createTargetSelector() {
        String[] calibrationTarget = { "ZVZJ001 / ZVZJ005, 8x10", "ZVZJ002 / ZVZJ006, 9x12", "ZVZJ003, 12x15", "ZVZJ004, 14x18" };
        JComboBox<String> calibTargetSelector =
        	    new JComboBox<>(calibrationTarget);
        calibTargetSelector.setFocusable(false);
        calibTargetSelector.setPreferredSize(Style.INPUT_BOX_SIZE);
        // Capping the maximum at the preferred size stops BoxLayout from stretching the combo box
        // across the row.
        calibTargetSelector.setMaximumSize(calibTargetSelector.getPreferredSize());
        return calibTargetSelector;
    }

    /**
     * Wrapping the text in html tags makes the JLabel render it as HTML, which lets long text
     * wrap. Any markup inside text is rendered rather than shown literally.
     */
    public static Box createGenericDescription(String text) {
        Box horizontalBox = createLeftHorizontalBox();
        JLabel descriptionLabel = new JLabel();
        descriptionLabel.setText("<html><body>" + text + "</body></html>");
        horizontalBox.add(descriptionLabel);
        return horizontalBox;
    }

    /**
     * Works like the overload above but fills the caller's label, so the caller can change the
     * description afterwards.
     */
    public static Box createGenericDescription(JLabel descriptionWithText, String text) {
        Box horizontalBox = createLeftHorizontalBox();
        descriptionWithText.setText("<html><body>" + text + "</body></html>");
        horizontalBox.add(descriptionWithText);
        return horizontalBox;
    }

    /**
     * Preferred, minimum and maximum are all set to buttonSize, which pins the button to exactly
     * that size in a BoxLayout row. The listener is added, not replaced, so calling this twice on
     * the same button makes one click fire both listeners.
     */
    public static Box createGenericButton(JButton genericButton, Dimension buttonSize, String buttonText, ActionListener actionListener) {
        Box horizontalBox = createLeftHorizontalBox();
        genericButton.setPreferredSize(buttonSize);
        genericButton.setMinimumSize(genericButton.getPreferredSize());
        genericButton.setMaximumSize(genericButton.getPreferredSize());
        genericButton.setBackground(Style.UrColor.WHITE);
        genericButton.setText(buttonText);
        genericButton.addActionListener(actionListener);
        horizontalBox.add(genericButton);
        return horizontalBox;
    }

	public static Box createInputField(JTextField inputField, MouseAdapter mouseAdapter) {
		Box horizontalBox = createLeftHorizontalBox();
        inputField.setPreferredSize(Style.INPUT_BOX_SIZE);
        inputField.setMinimumSize(inputField.getPreferredSize());
        inputField.setMaximumSize(inputField.getPreferredSize());
        inputField.setHorizontalAlignment(SwingConstants.CENTER);
        // The mouse adapter is added on top of any listeners already on the field, so building the
        // same field twice makes a press trigger both adapters.
        inputField.addMouseListener(mouseAdapter);
        horizontalBox.add(inputField);
		return horizontalBox;
	}

	/**
	 * Despite the name, this builds a JLabel styled as a bold, centred, black-bordered box of the
	 * given fixed size. Callers update it through the label they passed in.
	 */
	public static Box createTextField(JLabel textFieldWithText, String text, Dimension size) {
		Box horizontalBox = createLeftHorizontalBox();
		textFieldWithText.setText(text);
        textFieldWithText.setPreferredSize(size);
        textFieldWithText.setMinimumSize(textFieldWithText.getPreferredSize());
        textFieldWithText.setMaximumSize(textFieldWithText.getPreferredSize());
        textFieldWithText.setFont(textFieldWithText.getFont().deriveFont(Font.BOLD));
        textFieldWithText.setHorizontalAlignment(SwingConstants.CENTER);
        textFieldWithText.setBorder(BorderFactory.createLineBorder(Style.UrColor.BLACK));
        horizontalBox.add(textFieldWithText);
		return horizontalBox;
	}

	public static Box createFixedSizedLabel(JLabel fixedSizedLabel) {
        Box horizontalBox = createLeftHorizontalBox();
        fixedSizedLabel.setPreferredSize(Style.INPUT_BOX_SIZE);
        fixedSizedLabel.setMinimumSize(fixedSizedLabel.getPreferredSize());
        fixedSizedLabel.setMaximumSize(fixedSizedLabel.getPreferredSize());
        horizontalBox.add(fixedSizedLabel);
        return horizontalBox;
    }

    /**
     * Only the preferred size is set, so unlike createFixedSizedLabel the layout may shrink or
     * stretch the label within its own minimum and maximum sizes.
     */
    public static Box createDynamicSizedLabel(JLabel dynamicSizedLabel) {
        Box horizontalBox = createLeftHorizontalBox();
        dynamicSizedLabel.setPreferredSize(Style.INPUT_BOX_SIZE);
        horizontalBox.add(dynamicSizedLabel);
        return horizontalBox;
    }

    /**
     * Loads one example image per calibration pose from the eye_to_hand folder. The first n-1
     * entries take the loop index after one literal zero, so n = 5 gives cosy00 to cosy03 for
     * indexes 0 to 3, and the last slot always gets cosy10. n must be at least 1, because n = 0
     * makes the last-slot assignment use index -1 and throws ArrayIndexOutOfBoundsException.
     */
    public static ImageIcon[] getCalibPoseExampleImagesEth(int numOfPosesToGenerate) {
        ImageIcon[] calibPoseExampleImages = new ImageIcon[numOfPosesToGenerate];
        for(int i=0; i < numOfPosesToGenerate-1; i++) {
            calibPoseExampleImages[i] = GenericComponents.getImage("/images/coord_system_images_color/eye_to_hand/step_07_world_cosy0" + i +".png");
        }
        calibPoseExampleImages[numOfPosesToGenerate-1] = GenericComponents.getImage("/images/coord_system_images_color/eye_to_hand/step_07_world_cosy10.png");
        return calibPoseExampleImages;
    }

    /**
     * Uses the same naming scheme as getCalibPoseExampleImagesEth but reads from the eye_in_hand
     * folder. Any missing file makes getImage throw, so every index from 0 to n-2 needs a matching
     * resource.
     */
    public static ImageIcon[] getCalibPoseExampleImagesEih(int numOfPosesToGenerate) {
        ImageIcon[] calibPoseExampleImages = new ImageIcon[numOfPosesToGenerate];
        for(int i=0; i < numOfPosesToGenerate-1; i++) {
            calibPoseExampleImages[i] = GenericComponents.getImage("/images/coord_system_images_color/eye_in_hand/step_07_world_cosy0" + i +".png");
        }
        calibPoseExampleImages[numOfPosesToGenerate-1] = GenericComponents.getImage("/images/coord_system_images_color/eye_in_hand/step_07_world_cosy10.png");
        return calibPoseExampleImages;
    }

    /**
     * Every icon getter reloads and decodes its image on each call and nothing is cached, so
     * callers that redraw often should keep the returned icon.
     */
    public static ImageIcon getImagePlaceholder() {
        return GenericComponents.getImage("/images/default.png");
    }

    public static ImageIcon getGrayCircleNoBg() {
        return GenericComponents.getScaledIcon("/images/gray_circle_no_bg.png", 20, 20);
    }

    public static ImageIcon getGreenLedIcon() {
        return GenericComponents.getImage("/images/G5_led_green.png");
    }

    public static ImageIcon getYellowLedIcon() {
        return GenericComponents.getImage("/images/G5_led_yellow.png");
    }

    public static ImageIcon getRedLedIcon() {
        return GenericComponents.getImage("/images/G5_led_red.png");
    }

    public static ImageIcon getLedOffIcon() {
        return GenericComponents.getImage("/images/G5_led_off.png");
    }

    public static ImageIcon getInfoIcon() {
        return GenericComponents.getImage("/images/information_icon.png");
    }

    public static ImageIcon getWarningIcon() {
        return GenericComponents.getImage("/images/warning_icon_small.png");
    }

    /**
     * Switch images are scaled to exactly 74 by 35 pixels whatever their source size, so the
     * aspect ratio is not kept if the file has different proportions.
     */
    public static ImageIcon getAppleUiSwitchOnIcon() {
        return GenericComponents.getScaledIcon("/images/ur_switch_on.png", 74, 35);
    }

    public static ImageIcon getAppleUiSwitchOffIcon() {
        return GenericComponents.getScaledIcon("/images/ur_switch_off.png", 74, 35);
    }

    /**
     * getResource returns null for a path that is not on the classpath. requireNonNull turns that
     * into a NullPointerException, so a missing file and an unreadable one are handled by the same
     * catch.
     */
    private static ImageIcon getImage(String imagePath) {
        try {
            // Get image.
            final BufferedImage bi = ImageIO.read(Objects.requireNonNull(GenericComponents.class.getResource(imagePath)));
            return new ImageIcon(bi);
        } catch (IOException | NullPointerException ioException) {
            // The failure is logged and then rethrown unchecked, so a missing image aborts
            // whatever UI construction asked for it instead of leaving a blank icon.
            stampedPrint("getImage",ioException.getMessage());
            throw new RuntimeException("Unexpected exception while loading image " + imagePath, ioException);
        }
    }

    /**
     * getScaledInstance with SCALE_SMOOTH returns a resampled Image of exactly width by height.
     * Errors are handled as in getImage.
     */
    private static ImageIcon getScaledIcon(String imagePath, int width, int height) {
        try {
            // Get image.
            final BufferedImage bi = ImageIO.read(Objects.requireNonNull(GenericComponents.class.getResource(imagePath)));
            return new ImageIcon(bi.getScaledInstance(width, height, Image.SCALE_SMOOTH));
        } catch (IOException | NullPointerException ioException) {
            stampedPrint("getScaledIcon",ioException.getMessage());
            throw new RuntimeException("Unexpected exception while loading image " + imagePath, ioException);
        }
    }

    /**
     * Returns the same label it was given, now showing the icon, so it can be added straight into
     * a container.
     */
    public static JLabel createImagePreview(JLabel labelWithNothingRendered, Icon image) {
        labelWithNothingRendered.setIcon(image);
        labelWithNothingRendered.setAlignmentX(Component.LEFT_ALIGNMENT);
        return labelWithNothingRendered;
    }

    /**
     * boxHeight is used as the label's whole fixed size (preferred, minimum and maximum), not just
     * its height.
     */
    public static Box createInputFieldsHeader(JLabel inputFieldsHeaderDescription, Dimension boxHeight, String description) {
        Box horizontalBox = createLeftHorizontalBox();
        inputFieldsHeaderDescription.setText(description);
        inputFieldsHeaderDescription.setPreferredSize(boxHeight);
        inputFieldsHeaderDescription.setMinimumSize(inputFieldsHeaderDescription.getPreferredSize());
        inputFieldsHeaderDescription.setMaximumSize(inputFieldsHeaderDescription.getPreferredSize());
        inputFieldsHeaderDescription.setFont(inputFieldsHeaderDescription.getFont().deriveFont(Font.BOLD));
        horizontalBox.add(inputFieldsHeaderDescription);
        return horizontalBox;
    }

    /**
     * Wrapper function for the same function which adds a dynamicLabel, this is for convenience, because
     * this is often used, if its easier for you to use the dynamicLabel as a non side effected object
     * you can use the other function
     *
     * @param description The description which will be added as a dynamicLabel
     * @param whichIcons The selected icons defined in the enum
     * @return The horizontalBoxContainer with the first element beeing the icon, the second a spacer to the description
     */
    public static Box createIconAndDescription(String description, DescriptionIcons whichIcons) throws IllegalStateException {
        // The icon box comes first so the icon sits to the left of the text. The description is
        // nested inside it as its own left-aligned box.
        Box horizontalBox = getDescriptionIconBox(whichIcons);
        horizontalBox.add(createGenericDescription(description));
        return horizontalBox;
    }

    /**
     * Wrapper function for the same function with the dynamicLabel as default argument, this is
     * for convenience, because this wrapper takes the text parameter and sets the label for you
     *
     * @param descriptionWithText The dynamicLabel which will be used as a description with icon
     * @param description The description which will be set to the dynamicLabel contained in the previous parameter
     * @param whichIcons The selected icons defined in the enum
     * @return The horizontalBoxContainer with the first element beeing the icon, the second a spacer to the description
     */
    public static Box createIconAndDescription(JLabel descriptionWithText, String description, DescriptionIcons whichIcons) throws IllegalStateException {
        // The caller's label is filled with the description, so later setText calls on it change
        // the shown description.
        Box horizontalBox = getDescriptionIconBox(whichIcons);
        horizontalBox.add(createGenericDescription(descriptionWithText, description));
        return horizontalBox;
    }

    /**
     * The private function just for not repeating code for getting the icons
     *
     * @param whichIcons The selected icons defined in the enum
     * @return The unfinished container with the icon and the spacer already added, but without description
     */
    private static Box getDescriptionIconBox(DescriptionIcons whichIcons) {
        Box horizontalBox = createLeftHorizontalBox();
        ImageIcon selectedIcon;
        // The default branch throws IllegalStateException for any constant added to
        // DescriptionIcons without a matching case here.
        switch (whichIcons) {
            case INFO:
                selectedIcon = GenericComponents.getInfoIcon();
                break;
            case WARNING:
                selectedIcon = GenericComponents.getWarningIcon();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + whichIcons);
        }
        horizontalBox.add(GenericComponents.createImagePreview(new JLabel(), selectedIcon));
        // The tiny rigid gap separates the icon from the description that the public overloads add
        // next.
        horizontalBox.add(GenericComponents.createTinyHorizontalSpacer());
        return horizontalBox;
    }

    public enum DescriptionIcons {
        INFO,
        WARNING
    }

    /**
     * Shows a modal dialog and blocks until it closes, then returns the index of the pressed
     * option in selectableOptions, or -1. For example, options {"Yes","No"} and a press on No give
     * 1. Passing null shows the pane's default buttons and always returns -1, because no value is
     * read in that case.
     */
    public static int showOptionPane(String message, int messageType, ImageIcon icon, String[] selectableOptions) {
        // Set the title of the option dialog
        String title = "Example Vision Company";

        // Create the JOptionPane
        JOptionPane optionPane = new JOptionPane();

        // Set the border of the option pane
        optionPane.setBorder(new CompoundBorder(BorderFactory.createLineBorder(Style.UrColor.BLACK, 2), BorderFactory.createMatteBorder(15, 15, 15, 15, Style.UrColor.WHITE)));

        // Set the message of the option pane
        message = "<html><body>" + message + "</body></html>";
        // The html wrapping lets the pane render markup and multi-line text in message.
        optionPane.setMessage(message);

        // Set the message type (INFORMATION_MESSAGE, ERROR_MESSAGE, etc.)
        optionPane.setMessageType(messageType);

        // Set the icon of the option pane
        optionPane.setIcon(icon);

        // Set the alignment of the option pane
        optionPane.setAlignmentX(JOptionPane.CENTER_ALIGNMENT);

        // Initialize the selected option index
        int selectedOption = -1;

        // Check if selectable options are provided, then add them to the option pane
        if(selectableOptions == null) {
          // createDialog builds a modal dialog, so setVisible(true) returns only after the user
          // closes it. Nothing is read back in this branch.
          JDialog dialog = optionPane.createDialog(title);
          dialog.setVisible(true);
        }
        else {
          // Custom options replace the default buttons. The pane's value then becomes the chosen
          // String, which is matched back to an index below.
          optionPane.setOptions(selectableOptions);

          // Create the selectableOptions dialog
          JDialog dialog = optionPane.createDialog(title);
          dialog.setVisible(true);

          // Check if the user has made a selection
          Object selectedValue = optionPane.getValue();

          // Find the index of the selected option
          if(selectedValue != null) {
            // Matching uses equals on the strings, so with duplicate labels the first index wins.
            // Closing the dialog without pressing an option leaves a value that matches none,
            // which keeps -1.
            for(int i = 0; i < selectableOptions.length; i++) {
              if(selectableOptions[i].equals(selectedValue)) {
                selectedOption = i;
                break;
              }
            }
          }
        }

        // Return the index of the selected option, or -1 if none was selected
        return selectedOption;
    }

    /**
     * Returns the current time formatted as HH:mm:ss
     */
    public static String getCurrentTime() {
        // LocalDateTime.now() reads the JVM's default time zone.
        return timeFormatter.format(LocalDateTime.now());
    }

    /**
     * Prints the message with a timestamp to the console
     *
     * @param context The context of the message, e.g. from which component it was called
     * @param message The actual message for example an error message
     */
    public static void stampedPrint(String context, String message) {
        // Output looks like <14:05:09 - getImage>: message, prefixed with the red ANSI colour
        // sequence so terminals that honour it show the line in red, and reset after it.
        System.out.println(ANSI_RED + "<" + getCurrentTime() + " - " + context + ">: " + message + ANSI_RESET);
    }

    /**
     * Helper function for GUI updates to ensure the updates are run in the EDT
     *
     * @param runnable the functionality to run for the update
     */
    public static void updateGui(Runnable runnable) {
        // Check if we're on the EDT, because only there GUI updates should be run
        if(!SwingUtilities.isEventDispatchThread()) {
            // Invoke the runnable on the EDT and wait for it to finish
            try {
                // Because the call waits, code after updateGui can rely on the change having been
                // applied. An exception thrown inside the runnable arrives wrapped in
                // InvocationTargetException and is only logged, not rethrown. Calling
                // invokeAndWait from the EDT itself throws an Error, which is why the EDT case
                // runs the runnable directly instead.
                SwingUtilities.invokeAndWait(runnable);
            } catch(InterruptedException | InvocationTargetException e) {
                stampedPrint("updateGui", e.getMessage());
            }
        }
        else {
            // Run the update logic directly if already on the EDT
            runnable.run();
        }
    }

    /**
     * A helper function to run the passed functionality in a worker thread
     *
     * @param runnable the functionality to run in the background
     */
    public static void runInBackground(Runnable runnable) {
        // Each call starts a new, unpooled thread that nothing joins or watches. The runnable must
        // therefore handle its own errors and make any UI changes through updateGui.
        new Thread(runnable).start();
    }

    /**
     *
     * @param message The message in which we want to split the string
     * @param startKey The first part of the string before they are really (they can be null) -> inclusive!
     * @param endKey The last part of the string after they are not needed (they can be null) -> exclusive!
     * @return The string which only contains the remaining part of the message
     * @throws IllegalArgumentException In order not to catch several similar exceptions, this exception is thrown,
     * if a parameter with might be null might be wrong and will lead to incorrect parsing
     * @throws IndexOutOfBoundsException This will again just signal that an unexpected behavior occured
     */
    public static String parseMessage(String message, String startKey, String endKey) throws IllegalArgumentException, IndexOutOfBoundsException{
        // Validation comes first, so every bad input is reported as IllegalArgumentException: a
        // null or empty message, an empty key, or a key that does not occur anywhere in the
        // message. A null key means there is no bound on that side.
        if(message == null || message.isEmpty()) {
            throw new IllegalArgumentException("Received empty message, so nothing to parse");
        } else {
            if(startKey != null) {
                if(startKey.isEmpty()) {
                    throw new IllegalArgumentException("Received empty startKey, so nothing to parse");
                } else if(!(message.contains(startKey))) {
                    throw new IllegalArgumentException("Provided message: \"" + message + "\" does not contain startKey: " + startKey);
                }
            }
            if(endKey != null) {
                if(endKey.isEmpty()) {
                    throw new IllegalArgumentException("Received empty endKey, so nothing to parse");
                } else if(!(message.contains(endKey))) {
                    throw new IllegalArgumentException("Provided message: \"" + message + "\" does not contain endKey: " + endKey);
                }
            }

            // Initialise the indexes which denote which part of the string has to be removed
            int startIndex = 0;
            int endIndex = message.length();

            // Now the indexes can either be the input or remain these default values
            if(startKey != null) {
                // The start key itself is left out, and the result begins right after its first
                // occurrence.
                startIndex = message.indexOf(startKey) + startKey.length();
            }
            if(endKey != null) {
                // The end key is searched only from startIndex onward, so the first end key after
                // the start key bounds the result. For example, message "pose[1,2];" with keys "["
                // and "]" gives startIndex 5 and endIndex 8, and returns "1,2". If the end key
                // occurs only before the start key, indexOf returns -1 and substring throws
                // IndexOutOfBoundsException.
                endIndex = message.indexOf(endKey, startIndex);
            }

            // Return the substring between the startKey and endKey
            return message.substring(startIndex, endIndex);
        }
    }
}
