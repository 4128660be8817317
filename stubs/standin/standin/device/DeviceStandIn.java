// Stand-in for the uniVision camera device, which is not rebuilt here: a TCP server on 127.0.0.1
// speaking the device protocol as ServerCom and RobotVisionAPIHandler send and read it, answering
// from a scene file (see stubs/scene.properties).
package standin.device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Commands end with "__". Every reply is 1024 bytes of text, padded with spaces, sometimes followed
 * by binary data (little-endian). The calibration flags, the current job and the collected
 * calibration data change as the commands arrive; the scene file itself is only read.
 */
public class DeviceStandIn {
    static final int REPLY_SIZE = 1024;
    static final String OK = "Reply OK: ";
    static final String ERROR = "Reply ERROR: ";

    private final Properties scene;
    private final ServerSocket serverSocket;

    private boolean calibrationJobLoaded;
    private final List<String> calibrationPoses = new ArrayList<>();
    private int imagesTaken;
    private String calibratedTarget;
    /** Values of the last target detection, read with value:get[n]; index 0 is the target's code. */
    private final List<String> values = new ArrayList<>();

    public DeviceStandIn(int port, Properties scene) throws IOException {
        this.scene = scene;
        this.serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public static Properties readScene(Path sceneFile) throws IOException {
        Properties scene = new Properties();
        try (Reader reader = Files.newBufferedReader(sceneFile)) {
            scene.load(reader);
        }
        return scene;
    }

    /** Arguments: [port, default 6008] [scene file, default stubs/scene.properties]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6008;
        Path sceneFile = Path.of(args.length > 1 ? args[1] : "stubs/scene.properties");
        DeviceStandIn device = new DeviceStandIn(port, readScene(sceneFile));
        System.out.println("Device stand-in listening on 127.0.0.1:" + device.getPort() + " with scene " + sceneFile);
        device.serve();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts connections in a background thread. */
    public DeviceStandIn start() {
        Thread thread = new Thread(this::serve, "device stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public synchronized void set(String sceneKey, String value) {
        scene.setProperty(sceneKey, value);
    }

    public synchronized List<String> getCalibrationPoses() {
        return new ArrayList<>(calibrationPoses);
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread thread = new Thread(() -> talk(client), "device stand-in client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                System.out.println("Device stand-in: " + e.getMessage());
            }
        }
    }

    private void talk(Socket client) {
        try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            String command;
            while ((command = readCommand(in)) != null) {
                out.write(answer(command));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("Device stand-in: connection ended: " + e.getMessage());
        }
    }

    /** Reads up to the "__" that ends a command; null at the end of the stream. */
    private static String readCommand(InputStream in) throws IOException {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        int previous = -1;
        int b;
        while ((b = in.read()) != -1) {
            if (b == '_' && previous == '_') {
                byte[] bytes = command.toByteArray();
                return new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8);
            }
            command.write(b);
            previous = b;
        }
        return null;
    }

    synchronized byte[] answer(String command) {
        try {
            if (command.equals("CHECK_SERVER")) {
                return reply(OK + "Robot Vision server running");
            } else if (command.equals("CHECK_UNIVISION")) {
                return reply(OK + "CONNECTION_STATE:" + scene("connection_state") + ";");
            } else if (command.equals("CHECK_PROCESSING_INSTANCE_STATUS")) {
                return reply(OK + "INFO:" + scene("processing_info") + ";STATE:" + scene("processing_state") + ";");
            } else if (command.equals("REQUEST_CALIBRATION_STATE")) {
                return reply(OK + "eih_set:" + scene("eih_set") + ";eth_rob_to_cam_set:" + scene("eth_rob_to_cam_set")
                        + ";eth_cam_to_ground_set:" + scene("eth_cam_to_ground_set") + ";");
            } else if (command.equals("GET_FIRMWARE")) {
                return reply(OK + scene("firmware"));
            } else if (command.startsWith("LOAD_CALIBRATION_JOB;") || command.startsWith("LOAD_UNIVISION_JOB;")) {
                return loadJob(field(command, "JOB_NAME:"), command.startsWith("LOAD_CALIBRATION_JOB;"));
            } else if (command.startsWith("RECEIVE_IMAGE;")) {
                return previewImage(Integer.parseInt(field(command, "IMAGE_WIDTH:")));
            } else if (command.startsWith("LOAD_CALIBRATION_POSES;")) {
                if (!calibrationJobLoaded) {
                    return reply(ERROR + "No calibration job loaded");
                }
                calibrationPoses.add(command.substring("LOAD_CALIBRATION_POSES;".length()));
                return reply(OK + "Calibration pose " + calibrationPoses.size() + " received");
            } else if (command.equals("SAVE_ROBOT_POSE_AND_TAKE_IMAGE")) {
                if (!calibrationJobLoaded || calibrationPoses.size() <= imagesTaken) {
                    return reply(ERROR + "No calibration pose to take an image at");
                }
                imagesTaken++;
                return reply(OK + "Robot pose saved, image " + imagesTaken + " taken");
            } else if (command.startsWith("ALL_DATA_COLLECTED;")) {
                return allDataCollected(field(command, "CALIB_CASE:"), field(command, "CALIB_TARGET:"));
            } else if (command.startsWith("CALIBRATE_OBJECT_GROUND;")) {
                String target = field(command, "CALIB_TARGET:");
                if (!isTarget(target)) {
                    return reply(ERROR + "Calibration target " + target + " was not found");
                }
                // The camera-to-ground calibration only sets the scene flag and remembers the
                // target. No image is taken or evaluated, so it succeeds whenever the name is in
                // the targets list, whereas the device has to measure the target.
                scene.setProperty("eth_cam_to_ground_set", "1");
                calibratedTarget = target;
                return reply(OK + "Camera to ground calibration successful");
            } else if (command.startsWith("REQUEST_CALIB_TARGET_POSE;")) {
                return calibrationTargetPose(field(command, "CALIB_CASE:"));
            } else if (command.startsWith("DETECT_OBJECTS;")) {
                return detectObjects();
            } else if (command.startsWith("calibration:target[")) {
                String[] arguments = brackets(command);
                if (!isTarget(arguments[1])) {
                    return reply("-5008");
                }
                return reply(isCalibrated(arguments[0]) ? "1" : "-5007");
            } else if (command.startsWith("target:pose[")) {
                String target = brackets(command)[1];
                if (!isTarget(target)) {
                    return reply("-5008");
                }
                values.clear();
                values.add(scene("target." + target + ".code"));
                // The pose and code are read from the scene file instead of being measured, so
                // every call gives the same answer until set changes the scene.
                return reply("(" + String.join(", ", pose("target." + target + ".pose")) + ")");
            } else if (command.startsWith("value:get[")) {
                int index = Integer.parseInt(brackets(command)[0]);
                return reply(index >= 0 && index < values.size() ? values.get(index) : "-5010");
            }
        } catch (RuntimeException badCommand) {
            return reply(command.contains("[") ? "-5002" : ERROR + "Badly formatted request: " + badCommand.getMessage());
        }
        return reply(command.contains("[") ? "-5002" : ERROR + "Unknown command " + command);
    }

    private byte[] loadJob(String jobName, boolean calibrationJob) {
        if (!list("jobs").contains(jobName)) {
            return reply(ERROR + "Job " + jobName + " is not on the device");
        }
        try {
            // Loading a job takes the device a while: job_load_ms in the scene, none by default.
            // Other connections are answered meanwhile.
            long loadTime = Long.parseLong(scene.getProperty("job_load_ms", "0").trim());
            if (loadTime > 0) {
                wait(loadTime);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        calibrationJobLoaded = calibrationJob;
        calibrationPoses.clear();
        imagesTaken = 0;
        return reply(OK + "Job " + jobName + " loaded");
    }

    private byte[] allDataCollected(String calibrationCase, String target) {
        if (!calibrationJobLoaded || imagesTaken == 0) {
            return reply(ERROR + "No calibration data was collected since the calibration job was loaded");
        }
        if (!isTarget(target)) {
            return reply(ERROR + "Calibration target " + target + " was not found");
        }
        // Only the flag for the case is set here. Any case other than CAMERA_ON_ROBOT counts as
        // robot-to-camera, and the collected poses are only checked for having at least one image,
        // never used. The device instead computes the calibration from those images.
        scene.setProperty(calibrationCase.equalsIgnoreCase("CAMERA_ON_ROBOT") ? "eih_set" : "eth_rob_to_cam_set", "1");
        calibratedTarget = target;
        return reply(OK + "Calibration successful with " + target);
    }

    private byte[] calibrationTargetPose(String calibrationCase) {
        if (!isCalibrated(calibrationCase)) {
            return reply(ERROR + "No calibration data");
        }
        String target = calibratedTarget != null ? calibratedTarget : list("targets").get(0);
        ByteBuffer pose = littleEndian(6 * Double.BYTES);
        putPose(pose, "target." + target + ".pose");
        return reply(OK + "Pose of calibration target " + target, pose.array());
    }

    private byte[] detectObjects() {
        // Objects come from the scene's objects list rather than from an image, so each detection
        // returns the same objects in the listed order.
        List<String> objects = list("objects");
        if (objects.isEmpty()) {
            return reply(ERROR + "No object was found");
        }
        ByteBuffer poses = littleEndian(objects.size() * 6 * Double.BYTES);
        ByteBuffer shapeModels = littleEndian(objects.size() * Integer.BYTES);
        List<String> customValues = new ArrayList<>();
        for (String object : objects) {
            putPose(poses, "object." + object + ".pose");
            shapeModels.putInt(Integer.parseInt(scene("object." + object + ".shape_model")));
            customValues.add(scene("object." + object + ".custom_value"));
        }
        byte[] custom = (String.join(",", customValues) + ";").getBytes(StandardCharsets.UTF_8);
        String header = "Objects_Found:" + objects.size() + ";Pose_Size:48;Shape_Model_Size:4;Custom_Value_Size:" + custom.length + ";";
        return reply(OK + header, poses.array(), shapeModels.array(), custom);
    }

    /** Draws the objects (dots) and targets (squares) seen from above, 1 m across the image width. */
    private byte[] previewImage(int width) {
        // The picture is drawn from the scene's poses rather than captured by a camera, so it only
        // changes when set alters the scene.
        int height = width * 3 / 4;
        boolean gray = scene("image_channels").equals("1");
        BufferedImage image = new BufferedImage(width, height, gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(90, 90, 90));
        graphics.fillRect(0, 0, width, height);
        int size = Math.max(4, width / 20);
        for (String target : list("targets")) {
            String[] pose = pose("target." + target + ".pose");
            graphics.setColor(Color.WHITE);
            graphics.fillRect(column(pose, width) - size, row(pose, width, height) - size, 2 * size, 2 * size);
        }
        for (String object : list("objects")) {
            String[] pose = pose("object." + object + ".pose");
            graphics.setColor(Color.ORANGE);
            graphics.fillOval(column(pose, width) - size / 2, row(pose, width, height) - size / 2, size, size);
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return reply(OK + "<SIZE:" + png.size() + ";ROWS:" + height + ";COLS:" + width + ";CHANNELS:" + (gray ? 1 : 3) + ";>", png.toByteArray());
    }

    private static int column(String[] pose, int width) {
        return (int) (width / 2 + Double.parseDouble(pose[1]) * width);
    }

    private static int row(String[] pose, int width, int height) {
        return (int) (height - (Double.parseDouble(pose[0]) - 0.1) * width);
    }

    private boolean isCalibrated(String calibrationCase) {
        if (calibrationCase.equalsIgnoreCase("CAMERA_ON_ROBOT")) {
            return scene("eih_set").equals("1");
        }
        return scene("eth_rob_to_cam_set").equals("1") && scene("eth_cam_to_ground_set").equals("1");
    }

    private boolean isTarget(String target) {
        return list("targets").contains(target);
    }

    private String scene(String key) {
        return scene.getProperty(key, "").trim();
    }

    private List<String> list(String key) {
        String value = scene(key);
        return value.isEmpty() ? List.of() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    private String[] pose(String key) {
        String[] pose = scene(key).split("\\s*,\\s*");
        if (pose.length != 6) {
            throw new IllegalArgumentException(key + " is not a pose of six values");
        }
        return pose;
    }

    private void putPose(ByteBuffer buffer, String key) {
        for (String value : pose(key)) {
            buffer.putDouble(Double.parseDouble(value));
        }
    }

    /** "KEY:value;" of a command. */
    private static String field(String command, String key) {
        int start = command.indexOf(key) + key.length();
        return command.substring(start, command.indexOf(';', start));
    }

    /** The comma-separated arguments between "[" and "]"; without the "]" the command is badly formatted. */
    private static String[] brackets(String command) {
        int start = command.indexOf('[') + 1;
        return command.substring(start, command.indexOf(']', start)).split(",");
    }

    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] reply(String text, byte[]... data) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(textBytes, REPLY_SIZE);
        Arrays.fill(padded, Math.min(textBytes.length, REPLY_SIZE), REPLY_SIZE, (byte) ' ');
        reply.writeBytes(padded);
        for (byte[] part : data) {
            reply.writeBytes(part);
        }
        return reply.toByteArray();
    }
}
