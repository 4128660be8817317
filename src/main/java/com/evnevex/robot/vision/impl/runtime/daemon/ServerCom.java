package com.evnevex.robot.vision.impl.runtime.daemon;

import com.ur.urcap.api.domain.value.Pose;
import com.evnevex.robot.vision.impl.GenericComponents;
import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;

import java.awt.IllegalComponentStateException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.channels.IllegalBlockingModeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * This class is a singleton handling the connection to the uniVision device
 */
public enum ServerCom {

    // Singleton instance
    INSTANCE;


    /**
     * The {@code String} "Reply OK: " is used if the server sends feedback on a successfully executed command
     */
    public static final String RESPONSE_OK_PREFIX = "Reply OK: ";

    /**
     * The {@code String} "Reply ERROR: " is used if the server sends feedback on a unsuccessfully executed command
     */
    public static final String RESPONSE_ERROR_PREFIX = "Reply ERROR: ";

    /**
     * The time intervals in milliseconds to periodically check the connection state in a background thread
     */
    public static final int BACKGROUND_CONNECTION_INTERVAL_MS = 300;


    /**
     * possible main TCP/IP socket's connection states
     */
    public enum MainConnectionState {
        /**
         * The declaration order matters: sendRequestCalibrationState compares ordinals and accepts
         * every state from SERVER_CONNECTED onwards, so SERVER_CONNECTED and UNIVISION_CONNECTED
         * must stay the last two entries.
         */
        NOT_INITIALIZED,
        SOCKET_CLOSED,      //closed/timed out connection to server
        SERVER_CONNECTED,   //connected to server
        UNIVISION_CONNECTED //connected to server and uniVision device
    }


    /**
     * Possible connection states of the Robot Vision module and the external uniVision device
     */
    public enum DeviceRobotVisionModuleState {
        NOT_INITIALIZED,    //TCP socket is not initialized, CHECK first if connected with server
        NO_UNIVISION,       //no uniVision device found, connected with server
        NOT_FOUND,          //no Robot Vision module found on the uniVision device
        FOUND               //Robot Vision module found on the uniVision device
    }


    /**
     * possible processing instance states
     */
    public enum ProcessingInstanceState {
        NOT_INITIALIZED,
        NO_UNIVISION,           //no uniVision device (thus also no Robot Vision module) found
        CONNECTED_NO_STRING,    //connected with uniVision, but no string was received from uniVision
        ERROR,
        WARNING,
        ALL_FINE
    }


    /**
     * Processing instance handler and its possible states
     */
    public static class ProcessingInstanceStateHandler {

        //processing instance's state
        private ProcessingInstanceState _processingInstanceState = ProcessingInstanceState.NOT_INITIALIZED;

        //information string list
        private List<String> _infoStrings;

        //substrings for processing instance state string received from uniVision device
        private static final String STATE_ACTIVE_STRING = "active";
        private static final String STATE_WARNING_STRING = "warning";
        private static final String STATE_ERROR_STRING = "error";


        /**
         * @return the current processing instance state
         */
        public ProcessingInstanceState getProcessingInstanceState() {
            return _processingInstanceState;
        }

        /**
         * @return the information string list containing infos if not in state {@link ProcessingInstanceState#ALL_FINE}
         */
        public List<String> getInfoStrings() {
            // This is null until the first successful processing instance status reply.
            return _infoStrings;
        }

        /**
         * sets the current processing instance state
         *
         * @param newState the new processing instance state
         */
        public void setProcessingInstanceState(ProcessingInstanceState newState) {
            _processingInstanceState = newState;
        }

        /**
         * sets the processing instance information string list
         *
         * @param infoString the string containing the information of the processing instance
         * @throws IllegalArgumentException if the passed {@code String} is empty
         */
        public void setInfoStrings(String infoString) throws IllegalArgumentException {
            // If splitting throws, the assignment does not happen and the previous list stays.
            _infoStrings = splitInfoMessage(infoString);
        }

        /**
         * sets the processing instance state
         *
         * @param processingInstanceState processing instance state as a string
         * @throws IllegalArgumentException if the passed {@code String} is empty or not containing one of the code words
         */
        public void setProcessingInstanceStateString(String processingInstanceState) throws IllegalArgumentException {
            // An unknown or empty string throws before the assignment, so the previous state
            // stays.
            _processingInstanceState = processingInstanceStateStringToState(processingInstanceState);
        }

        /**
         * splits the processing instance's info message string into a {@code List} according to the "," delimiter
         *
         * @param messageToSplit the info message string which needs to be split into an info {@code List}
         * @return the {@code List<String>} with info strings
         * @throws IllegalArgumentException if the passed {@code String} is empty
         */
        private static List<String> splitInfoMessage(String messageToSplit) throws IllegalArgumentException {
            if (!messageToSplit.isEmpty()) {
                if (messageToSplit.contains(",")) {
                    //split to separate info strings
                    String[] infoStrings = messageToSplit.split(",");
                    // split drops trailing empty entries. For example, "a,b," gives [a, b] and ","
                    // gives an empty list, while "a,,b" keeps the empty middle entry.
                    // Arrays.asList returns a fixed-size list.
                    return Arrays.asList(infoStrings);
                } else {
                    //only a single info string
                    ArrayList<String> infoList = new ArrayList<>(1);
                    // This list is resizable, unlike the fixed-size one above, so callers must not
                    // rely on either behaviour.
                    infoList.add(messageToSplit);
                    return infoList;
                }
            } else {
                throw new IllegalArgumentException("Provided processing instance info message is empty");
            }
        }

        /**
         * converts a processing instance state string to a state
         *
         * @param stateString the processing instance state as a string to be converted to a state
         * @return the converted processing instance state
         * @throws IllegalArgumentException if the passed {@code String} is empty or not a known state
         */
        private static ProcessingInstanceState processingInstanceStateStringToState(String stateString) throws IllegalArgumentException {
            // Only the empty string is rejected explicitly here. A null argument fails on
            // isEmpty().
            if (stateString.isEmpty()) {
                throw new IllegalArgumentException("Cannot update Processing Instance State with an empty string");
            }

            //set processing instance's state according to the contained substring; convert to lower case
            ProcessingInstanceState state;
            // Matching is case-insensitive and uses a fixed locale so case conversion does not
            // vary with the default locale. The whole string must equal a code word, and
            // surrounding spaces are not removed.
            switch (stateString.toLowerCase(Locale.ENGLISH)) {
                case STATE_ACTIVE_STRING -> state = ProcessingInstanceState.ALL_FINE;
                case STATE_WARNING_STRING -> state = ProcessingInstanceState.WARNING;
                case STATE_ERROR_STRING -> state = ProcessingInstanceState.ERROR;
                default -> throw new IllegalArgumentException("Processing instance status not valid");
            }
            return state;
        }
    }

    //processing instance state handler
    private final ProcessingInstanceStateHandler _processingInstanceStateHandler = new ProcessingInstanceStateHandler();

    //client commands to the server
    /**
     * available client commands to the server that are independent of a calibration object or runtime job
     */
    private static class ClientCommandsGeneric {
        //check if the Robot Vision server is running on the uniVision device
        private static final String CHECK_SERVER = "CHECK_SERVER";
        //check connection state to the uniVision device
        private static final String CHECK_UNIVISION = "CHECK_UNIVISION";
        //check status of current processing instance
        private static final String CHECK_PROCESSING_INSTANCE_STATUS = "CHECK_PROCESSING_INSTANCE_STATUS";
    }

    /**
     * Available client commands related to the currently inserted calibration object and calibration job
     */
    private static class ClientCommandsCalibration {
        //request the current calibration state for the calibration job
        private static final String REQUEST_CALIBRATION_STATE = "REQUEST_CALIBRATION_STATE";
        //get current firmware of the connected uniVision device
        private static final String GET_FIRMWARE = "GET_FIRMWARE";
        //load a uniVision camera calibration job
        private static final String LOAD_UNIVISION_CALIBRATION_JOB = "LOAD_CALIBRATION_JOB";
        //take an image with the camera to be shown in the calibration component's preview panel
        private static final String RECEIVE_IMAGE = "RECEIVE_IMAGE";
        //move the robot to the positions of the specified target
        private static final String LOAD_CALIBRATION_POSES = "LOAD_CALIBRATION_POSES";
        //trigger a save of the current robot pose in the FOV and take an image with the camera
        private static final String SAVE_ROBOT_POSE_AND_TAKE_IMAGE = "SAVE_ROBOT_POSE_AND_TAKE_IMAGE";
        //let the uniVision device check if all needed data are collected for the uniVision camera calibration
        private static final String ALL_DATA_COLLECTED = "ALL_DATA_COLLECTED";
        //prepare calculation of the orientation of the ground reference coordinate frame only using robot eye calibration
        private static final String CALIBRATE_OBJECT_GROUND = "CALIBRATE_OBJECT_GROUND";
        //request the pose of the selected calibration target to be shown in the calibration UI as reference
        private static final String REQUEST_CALIB_TARGET_POSE = "REQUEST_CALIB_TARGET_POSE";
    }

    /**
     * Available client commands related to the currently inserted runtime component (processing nodes) and runtime job
     */
    private static class ClientCommandsRuntime {
        //load a uniVision runtime job
        private static final String LOAD_UNIVISION_JOB = "LOAD_UNIVISION_JOB";
        //detect objects using uniVision vision tools and return it's poses according to the selected coordinate frame configuration
        private static final String DETECT_OBJECTS = "DETECT_OBJECTS";
    }


    private String _robotInterfaceIp = "192.168.100.1";
    private Integer _robotInterfacePort = 6008;

  
    //exchange socket
    private volatile Socket _serverComSocket = null;

    //communication streams
    private OutputStream _outputStream = null;
    private DataInputStream _dataInputStream = null;

    //communication socket's connection states
    private MainConnectionState _mainConnectionState = MainConnectionState.NOT_INITIALIZED;
    private DeviceRobotVisionModuleState _deviceRobotVisionModuleState = DeviceRobotVisionModuleState.NOT_INITIALIZED;

    //allowed timeouts in milliseconds
    private static final int DEFAULT_MAX_TIMEOUT_MS = 15000;
    /**
     * This is used only for the job loading, capture and data check commands. Those restore the
     * previous timeout afterwards.
     */
    private static final int EXTENDED_MAX_TIMEOUT_MS = 120000;

    /**
     * 
     * This lock can and is used to lock the ServerCom from a function, for example the socket stream can now be locked from a function
     * and unlocked again in a different function to prevent the multiple access to the stream from different locations.
     * Example function that uses this lock: /disconnectFromServer/
     */
    private final ReentrantLock _mutex = new ReentrantLock();

    /**
     * Explanation for debugging purposes: The "lock" can be locked and unlocked from different locations, and while it is locked it cant be
     * accessed (locked) from anywhere else. When a lock is placed on a lock, we'll note the reason for that along with the name of the
     * thread that locked it, and when a user tries to lock the same lock onto a different location such as a lock of an already
     * locked thread, that will not execute right away and instead will wait to become unlocked. While it is waiting, the reason will then
     * get printed out to see from where the "locking" process comes from.
     */
    private String _lockReason;

    /**
     * @return the connected server's ip address {@code String}
     */
    public synchronized String getHost() {
        return _robotInterfaceIp;
    }

    /**
     * @return the connected server's port
     */
    public synchronized Integer getPort() {
        return _robotInterfacePort;
    }

    /**
     * @return the state of the main TCP/IP communication connection
     */
    public synchronized MainConnectionState getConnectionState() {
        return _mainConnectionState;
    }

    /**
     * @return the state of the uniVision device and the Robot Vision Server and module connection
     */
    public synchronized DeviceRobotVisionModuleState getDeviceRobotVisionConnectionState() {
        return _deviceRobotVisionModuleState;
    }

    /**
     * @return the {@code ProcessingInstanceHandler} handling all processing instance operations and states
     */
    public synchronized ProcessingInstanceStateHandler getProcessingInstanceHandler() {
        return _processingInstanceStateHandler;
    }

    /**
     * @return if the set server's ip address is new
     */
    private synchronized boolean isIPAddressNew(String address) {
        if (_robotInterfaceIp == null) {
            return true;
        } else {
            return !_robotInterfaceIp.equals(address);
        }
    }

    /**
     * @return if the set server's port is new
     */
    private synchronized boolean isPortNew(Integer port) {
        if (port == null) {
            return true;
        } else {
            return !_robotInterfacePort.equals(port);
        }
    }

    /**
     * Sets the server's ip address and ensures it is different from before
     *
     * @param newAddress the new server's ip address that should be connected to
     * @throws IllegalArgumentException if the new server's ip address is the same as already set
     */
    public synchronized void setHost(String newAddress) throws IllegalArgumentException {
        // Changing the address closes an open socket. The caller must call connectToServer again,
        // because nothing reconnects here. Passing the current address throws and keeps the
        // connection.
        if (isIPAddressNew(newAddress)) {
            _robotInterfaceIp = newAddress;

            //close socket if it is different to as before
            tryClosingSocket("setHost", "Closed connection because new server address was entered");
        } else {
            throw new IllegalArgumentException("IP address was already set");
        }
    }

    /**
     * Sets the server's port and ensures it is different from before
     *
     * @param newPort the new server's port that should be connected to
     * @throws IllegalArgumentException if the new server's port is the same as already set
     */
    public synchronized void setPort(int newPort) throws IllegalArgumentException {
        // Changing the port closes an open socket in the same way, and passing the current port
        // throws.
        if (isPortNew(newPort)) {
            _robotInterfacePort = newPort;

            //close socket if it is different to as before
            tryClosingSocket("setPort", "Closed connection because new port was entered");
        } else {
            throw new IllegalArgumentException("Port was already set");
        }
    }

    /**
     * This function places a lock on the mutex, then prints out if another "lock" was already placed while waiting.
     * This can occur if a thread has to wait for another thread that also wants to communicate with the UniVision device.
     * 
     * @param lockReason lockReason is taken into the function, mainly used to see the reason why it was locked in the first place
     */
    public void lockServerCom(String lockReason)  {

        // This check and the lock below are not atomic, so the message is informational only.
        // isLocked() is also true when the current thread already holds this reentrant lock; in
        // that case the message is printed but the call does not block.
        if (_mutex.isLocked()) {
            GenericComponents.stampedPrint("lockServerCom" , lockReason + " on Thread: " + Thread.currentThread().getName() + " blocked because of: " + _lockReason);
        }

        // This method is not synchronized, so a thread waiting here does not hold the INSTANCE
        // monitor that the other methods take. Every call must be paired with one unlockServerCom
        // from the same thread, because holds are counted.
        _mutex.lock();
        // The reason is written only after the lock is acquired, so it names the current holder
        // for the next waiter's message.
        _lockReason = lockReason;
    }

    /**
     * This resets the lock to "unlocked" state.
     *
     * @throws IllegalMonitorStateException if the current thread does not hold the lock
     */
    public void unlockServerCom() throws IllegalMonitorStateException { 
        // This releases one hold only. After a nested lock the mutex stays held, but the reason is
        // still overwritten with "unlocked".
        _mutex.unlock();
        _lockReason = "unlocked";
    }

    /**
     * This should always be called after a socket has been initialized! This sets some vital socket options.
     * 
     * @throws SocketException if any option could not be set
     */
    private synchronized void setSocketOptions() throws SocketException {


        // 15000 ms is the read timeout for every blocking readFully on this socket, both for
        // command replies and for byte data.
        setSocketTimeout(DEFAULT_MAX_TIMEOUT_MS);
        // Keep-alive lets an idle connection to a vanished peer be detected by the operating
        // system.
        setSocketKeepAlive();
    }

    /**
     * Set a new timeout on a initialized socket (@Link /_serverComSocket/)
     * 
     * @param socketTimeout the new timeout given in milliseconds
     * 
     * @throws SocketException if timeout was not successfully set on the socket
     */
    private synchronized void setSocketTimeout(int socketTimeout) throws SocketException {
        // The value is read back after setting, and a mismatch throws instead of silently running
        // with another timeout.
        if (_serverComSocket.getSoTimeout() != socketTimeout) {
            _serverComSocket.setSoTimeout(socketTimeout);
            if (_serverComSocket.getSoTimeout() != socketTimeout) {
                throw new SocketException("Socket timeout was not updated successfully");
            }

        } else {
            GenericComponents.stampedPrint("setSocketTimeout","socket option for timeout " + socketTimeout + " was already set");
        }
    }

    /**
     * Set socket keep alive option (see {@link java.net.Socket#setKeepAlive(boolean)}) if not already set
     *
     * @throws SocketException if the socket keep alive option was not successfully set
     */
    private synchronized void setSocketKeepAlive()
            throws SocketException {
        if (!_serverComSocket.getKeepAlive()) {
            _serverComSocket.setKeepAlive(true);
            if (!_serverComSocket.getKeepAlive()) {
                throw new SocketException("Setting keep alive was not updated successfully");
            }
        } else {
            GenericComponents.stampedPrint("setSocketKeepAlive","socket option for keep alive was already set");
        }
    }

    /**
     * sets the Robot interfaces host and port on the socket and tries to connect to the UniVision device
     * 
     * @throws IllegalStateException if _mainConnectionState is not Not_INITIALIZED or Socket_Closed
     * @throws SocketException if any socket problem occured
     */
    public synchronized void connectToServer() throws  SocketException, IllegalStateException {
        // Precondition: the state is NOT_INITIALIZED or SOCKET_CLOSED. A fresh Socket is created
        // on each attempt, because a closed socket cannot reconnect.
        String loggingContext = "connectToServer";
        GenericComponents.stampedPrint(loggingContext,"Trying to connect to server ..."); //TODO change to Trace

        //prevent socket to be connected from EDT and causing the UI to be blocked
        if (SwingUtilities.isEventDispatchThread()) {
            GenericComponents.stampedPrint(loggingContext,"On Event dispatched thread");
        }

        // This throws before the try block, so an existing connection is left untouched.
        if (_mainConnectionState != MainConnectionState.NOT_INITIALIZED && _mainConnectionState != MainConnectionState.SOCKET_CLOSED) {
            String errorMsg = "No need to connect as connection state is " + _mainConnectionState.toString().toLowerCase(Locale.ROOT);
            GenericComponents.stampedPrint(loggingContext,errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        // The 1000 ms limit applies only to opening the connection. Reads afterwards use the
        // timeout set in setSocketOptions.
        try {
            //set timeout
            int connectionTimeoutMs = 1000;

            // Init the socket
            _serverComSocket = new Socket();

            //set timeout for opening the communication
            _serverComSocket.connect(new InetSocketAddress(_robotInterfaceIp, _robotInterfacePort), connectionTimeoutMs); //connect to server's communication port

            //if the above operation did not issue a Socket Exception a successful socket connection got opened
            //update MainConnectionState to server connected
            _mainConnectionState = MainConnectionState.SERVER_CONNECTED;
            // The states are set as soon as the connect succeeds. If the options or streams fail
            // afterwards, the catch closes the socket and sets SOCKET_CLOSED.
            _deviceRobotVisionModuleState = DeviceRobotVisionModuleState.NO_UNIVISION;

            //set other needed options
            setSocketOptions();

            //set output and input stream of socket to enable communication with server
            _outputStream = _serverComSocket.getOutputStream();
            // Both streams must exist before updateConnectionStateToServer, because that method
            // sends CHECK_SERVER through them.
            _dataInputStream = new DataInputStream(_serverComSocket.getInputStream());

            //try to contact server
            updateConnectionStateToServer();

        } catch (IOException | SecurityException | IllegalArgumentException | IllegalBlockingModeException connectionError) {
            //something went wrong with the connection, close and set NO_UNIVISION state
            String errorMsg = "Error during connecting to the uniVision device " + connectionError.getMessage();
            // SocketException is an IOException, so a failure from setSocketOptions also lands
            // here. Only the cause's message is kept in the rethrown exception.
            tryClosingSocket("connectToServer", errorMsg);
            throw new SocketException(errorMsg);
        }
    }

    /**
     * Tries to close socket if not already closed
     *
     * @param context          context for logging/printing
     * @param errorDescription error description for logging/printing
     */
    synchronized void tryClosingSocket(String context, String errorDescription) {
        //close socket if already initialized
        if (_serverComSocket != null) {
            // The states are changed before close() so they read as closed even if close() throws.
            try {
                //set states and close socket
                _mainConnectionState = MainConnectionState.SOCKET_CLOSED;
                _processingInstanceStateHandler.setProcessingInstanceState(ProcessingInstanceState.NO_UNIVISION);
                _deviceRobotVisionModuleState = DeviceRobotVisionModuleState.NO_UNIVISION;

                // Closing an already closed socket has no effect. The reference is kept, and
                // connectToServer replaces it on the next connect.
                _serverComSocket.close();
                GenericComponents.stampedPrint(context, errorDescription);

            } catch (IOException error) {
                //exception encountered during socket closing, print error context and message
                GenericComponents.stampedPrint("tryClosingSocket - " + context, error.getMessage()); //TODO change printouts to trace
            }
        } else {
            //socket was not initialized
            GenericComponents.stampedPrint("tryClosingSocket", "Could not close socket as it was not initialized, yet");
        }
    }

    /**
     * Reads an data of unknown formatting over the socket communication that was sent from the server
     *
     * @param messageSize size of the data to expect from the server
     * @return the read custom value as a {@code String}
     * @throws SocketException if lost connection to server or exceeding the allowed time-out threshold
     */
    public synchronized String readCustomValue(int messageSize) throws SocketException {
        // new String(byte[]) decodes with the platform default charset, and no trimming is
        // applied.
        byte[] byteData = receiveByteData(messageSize);
        //return byte data as a string
        return new String(byteData);
    }


    /**
     * Reads all shape model ids that were sent from the server
     *
     * @param messageSize size of the full integer to expect from the server
     * @return the {@code Integer[]} containing the shape model indices
     * @throws SocketException if lost connection to server or exceeding the allowed time-out threshold
     */
    public synchronized Integer[] readShapeModelData(int messageSize) throws SocketException {
        // The number of ids is messageSize / 4. For example, 12 bytes give 3 ints, and a remainder
        // of 1 to 3 bytes is ignored.
        ByteBuffer byteBuffer = receiveAndPrepareByteData(messageSize);
        //get integer values as an integer buffer
        IntBuffer intBuffer = byteBuffer.asIntBuffer();

        // Transfer buffer to primitive array
        int[] tmpShapeModels = new int[intBuffer.remaining()];
        intBuffer.get(tmpShapeModels);

        //Convert primitive int to Integer
        Integer[] shapeModels = new Integer[tmpShapeModels.length];
        int index = 0;
        for (int shapeModel : tmpShapeModels) {
            shapeModels[index++] = shapeModel;
        }

        return shapeModels;
    }


    /**
     * Reads a byte data of the calibration object's calibration target pose that was sent from the server and converts it to a {@code Double[]}
     *
     * @param messageSize size of the full pose to expect from the server
     * @return the {@code Double[]} containing the calibration target pose
     * @throws SocketException if lost connection to server or exceeding the allowed time-out threshold
     */
    private synchronized Double[] readPoseData(int messageSize) throws SocketException {
        // The number of values is messageSize / 8. For example, 48 bytes give 6 doubles, and 50
        // bytes still give 6 with the last 2 bytes ignored.
        ByteBuffer byteBuffer = receiveAndPrepareByteData(messageSize);

        //get double values as a double buffer
        DoubleBuffer doubleBuffer = byteBuffer.asDoubleBuffer();

        // Transfer buffer to primitive array
        double[] tmpPose = new double[doubleBuffer.remaining()];
        doubleBuffer.get(tmpPose);

        //Convert primitive double to Double
        Double[] pose = new Double[tmpPose.length];
        int index = 0;
        for (double partialPose : tmpPose) {
            pose[index++] = partialPose;
        }

        return pose;
    }

    /**
     * receive a byte data transfer from the server and convert into a {@code ByteBuffer}
     *
     * @param messageSize size of the full message from the server
     * @return the byte data as a {@code ByteBuffer}
     * @throws SocketException if lost connection to server or exceeding the time-out threshold
     */
    private synchronized ByteBuffer receiveAndPrepareByteData(int messageSize) throws SocketException {
        // The buffer must be filled, rewound and given its byte order before any typed view is
        // created.
        byte[] byteData = receiveByteData(messageSize);

        ByteBuffer byteBuffer = ByteBuffer.allocate(messageSize);
        byteBuffer.put(byteData);
        // Without the rewind, the position would sit at the end and the int and double views
        // created afterwards would have no remaining elements.
        byteBuffer.rewind();
        // View buffers take the byte order at the moment they are created, so this must come
        // before asIntBuffer or asDoubleBuffer.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        return byteBuffer;
    }

    /**
     * receive a byte data transfer from the server
     *
     * @param messageSize size of the full message from the server
     * @return the byte data {@code byte[]}
     * @throws SocketException if lost connection to server or exceeding the time-out threshold
     */
    private synchronized byte[] receiveByteData(int messageSize) throws SocketException, IllegalComponentStateException {
        // Raw data is only read in UNIVISION_CONNECTED. In any other state this throws before
        // touching the stream, so no bytes are consumed.
        if (_mainConnectionState == MainConnectionState.UNIVISION_CONNECTED) {
            try {
                byte[] messageBuffer = new byte[messageSize];

                // readFully returns only when all messageSize bytes have arrived. End of stream
                // (EOFException) or the read timeout ends up in the catch below and closes the
                // socket.
                _dataInputStream.readFully(messageBuffer);

                // After readFully, the buffer is empty only when messageSize was 0. That case
                // raises IllegalComponentStateException, an unchecked IllegalStateException
                // subtype.
                if (messageBuffer.length <= 0) {
                    //connection lost or timed out
                    throw new IllegalComponentStateException("Empty message buffer after reading byte data from uniVision");
                }
                return messageBuffer;

            } catch (IOException connectionError) {
                //get connection error while reading pose, abort
                tryClosingSocket("receiveByteData", connectionError.getMessage());
                // The socket is already closed at this point, so the caller must reconnect before
                // the next read.
                throw new SocketException("Connection to the uniVision device was closed because of: " + connectionError.getMessage());
            }
        } else {
            // Reaching this leaves the socket open and the connection state unchanged.
            throw new SocketException("Not connected with uniVision, current connection state: " + _mainConnectionState.name().toLowerCase());
        }
    }


    /**
     * returns a preview image taken from the camera of the uniVision device
     *
     * @param messageSize the size of the message to receive from the uniVision device in bytes
     * @return the camera image as a {@code BufferedImage}
     * @throws SocketException                 if the receiving operation had a connection error
     * @throws IllegalArgumentException        if the received image is {@code null}
     * @throws IllegalComponentStateException if the received byte data has a size of 0 or is not established
     */
    public synchronized BufferedImage receivePreviewImage(int messageSize) throws SocketException, IllegalArgumentException, IllegalComponentStateException {
        try {
            // Both a failed socket read and an ImageIO decoding IOException end in the catch
            // below, and both close the connection.
            byte[] messageBuffer = receiveByteData(messageSize);

            //cast byte data as buffered image and return
            return ImageIO.read(new ByteArrayInputStream(messageBuffer));

        } catch (IOException connectionError) {
            //get connection error while reading pose, abort
            tryClosingSocket("receivePreviewImage", "Connection to the uniVision device was closed because of: " + connectionError.getMessage());
            throw new SocketException("Connection to the uniVision device was closed because of: " + connectionError.getMessage());
        }
    }

    /**
     * Sends a command as bytes to the server and waits for its fixed-size reply
     *
     * @param commandMsg command to send to the server
     * @return feedback {@code String} from the server
     * @throws SocketException       if lost connection to server or exceeding the allowed time-out threshold
     * @throws IllegalStateException if not connected to a server
     */
    public synchronized String sendCommandToServer(String commandMsg) throws SocketException, IllegalStateException {
        String loggingContext = "sendCommandToServer - " + commandMsg;

        //prevent socket of being accidentally used from EDT and causing the UI to be blocked
        if (SwingUtilities.isEventDispatchThread()) {
            // This only logs. The call still blocks the event dispatch thread for up to the socket
            // timeout.
            GenericComponents.stampedPrint(loggingContext,"On Event dispatched thread");
        }

        // The state decides whether the socket may be used. Both connected states allow sending,
        // while the two unconnected states throw IllegalStateException before anything is written.
        switch (_mainConnectionState) {

            case NOT_INITIALIZED -> {
                //socket not initialized
                throw new IllegalStateException("No connection has been initialized, yet");
            }
            case SOCKET_CLOSED -> {
                //socket closed after exception
                throw new IllegalStateException("Not connected with the uniVision device, current connection state: " + _mainConnectionState.name().toLowerCase());
            }
            case SERVER_CONNECTED, UNIVISION_CONNECTED -> {
                try {
                    //client command and server response delimiter
                    String protocolDelimiter = "__";
                    // The "__" suffix marks the end of the command for the server, e.g.
                    // "CHECK_SERVER" is sent as "CHECK_SERVER__".
                    String sendMsg = commandMsg + protocolDelimiter;

                    // getBytes() uses the platform default charset. Command text beyond ASCII,
                    // such as a job name, depends on that charset.
                    _outputStream.write(sendMsg.getBytes());

                    //wait for server feedback
                    final int fixedResponseSize = 1024;

                    // Every reply is read as a fixed 1024-byte block. If the server sent more or
                    // fewer bytes, later reads would start mid-message.
                    byte[] reply = new byte[fixedResponseSize];
                    // readFully blocks until exactly 1024 bytes have arrived. A shorter reply
                    // waits for the read timeout, and then the socket is closed. Any bytes past
                    // the actual message stay in the string, which is why callers use contains()
                    // and trim() instead of equality.
                    _dataInputStream.readFully(reply);

                    //cast to string and return
                    return new String(reply);
                } catch (IOException connectionError) {
                    // Any I/O failure, including a read timeout, closes the socket and moves the
                    // state to SOCKET_CLOSED. A new connectToServer call is then required.
                    tryClosingSocket("sendCommandToServer", "Connection to the uniVision device was closed because of: " + connectionError.getMessage());
                    throw new SocketException("Connection to the uniVision device was closed because of: " + connectionError.getMessage());
                } catch (OutOfMemoryError memoryError) {
                    // If allocation fails after the command was written, its reply is still
                    // unread. Closing the socket keeps the next command from reading that stale
                    // reply.
                    tryClosingSocket("sendCommandToServer", "Could not allocate enough memory for message buffer");
                    throw new SocketException("Could not allocate enough memory for message buffer");
                }
            }
            default -> {
                // All current states are handled above. This branch returns a string without the
                // OK prefix, so callers treat it as a failed reply rather than an exception.
                return "Unknown connection state: " + _mainConnectionState.name().toLowerCase();
            }
        }
    }

    /**
     * Checks if the response message (form the server) was successful (by checking if the ok message is part of the response)
     *
     * @param responseMsg response string from the server
     * @return if the response message is an ok message
     */
    public static boolean isResponseOK(String responseMsg) {
        // The OK prefix may appear anywhere in the reply, not only at the start. A null reply
        // fails with a NullPointerException.
        return responseMsg.contains(RESPONSE_OK_PREFIX);
    }

    /**
     * Parses the integer value of the connection state from the response messages (from server) or logging messages
     *
     * @param serverReply a message containing the connection state
     * @return the connection state as an integer
     * @throws NumberFormatException if no number could be extracted
     */
    private static int parseConnectionState(String serverReply) throws NumberFormatException {
        // A reply without a parsable number fails with NumberFormatException. That exception is
        // not caught by updateConnectionStateToServerAndUnivision.
        String comStateString = GenericComponents.parseMessage(serverReply, "CONNECTION_STATE:", ";");

        return Integer.parseInt(comStateString);
    }

    /**
     * Updates the connection states used by the calibration instance
     *
     * @param extractedComStateMsg the connection state number contained in the server's feedback
     * @throws IllegalStateException             if connection {@code int} is not within the specified range
     * @throws SocketException                   if the connection was closed because of timeout
     */
    private synchronized void updateConnectionStates(int extractedComStateMsg) throws IllegalStateException, SocketException {
        //ranges for switch case
        final int lowerRangeDisconnected = 0;
        final int upperRangeDisconnected = 1;
        final int lowerRangeConnected = 2;
        final int upperRangeConnected = 3;

        // Protocol codes 0 to 3 map as follows: 0 means SERVER_CONNECTED with NOT_FOUND, 1 means
        // UNIVISION_CONNECTED with NOT_FOUND, 2 means SERVER_CONNECTED with FOUND, and 3 means
        // UNIVISION_CONNECTED with FOUND. Any other code throws.
        switch (extractedComStateMsg) {

            case lowerRangeDisconnected -> {
                _mainConnectionState = MainConnectionState.SERVER_CONNECTED;
                _deviceRobotVisionModuleState = DeviceRobotVisionModuleState.NOT_FOUND;
            }
            // The main state is set before the status query so the query runs in the updated
            // state. An empty INFO or an unknown STATE from that query propagates as
            // IllegalArgumentException.
            case upperRangeDisconnected -> {
                //update main connection state
                _mainConnectionState = MainConnectionState.UNIVISION_CONNECTED;
                _deviceRobotVisionModuleState = DeviceRobotVisionModuleState.NOT_FOUND;

                //send acknowledge command to sync the states of the Calibration instance of the UR Teach device and the instance of the server application on the uniVision device
                sendCheckProcessingInstanceStatus();
            }
            case lowerRangeConnected -> {
                _mainConnectionState = MainConnectionState.SERVER_CONNECTED;
                _deviceRobotVisionModuleState = DeviceRobotVisionModuleState.FOUND;
            }
            case upperRangeConnected -> {
                _mainConnectionState = MainConnectionState.UNIVISION_CONNECTED;
                _deviceRobotVisionModuleState = DeviceRobotVisionModuleState.FOUND;

                sendCheckProcessingInstanceStatus();
            }
            default -> throw new IllegalStateException("Unknown connection state received from the uniVision device");
        }
    }


    /**
     * Check whether the server application is running on the uniVision device side
     * and update the states accordingly
     * Check is only done if the connection to the UR device was established
     */
    private synchronized void updateConnectionStateToServer() {
        // With no socket ever created, all three states are reset to NOT_INITIALIZED and nothing
        // is sent.
        if (_serverComSocket == null) {
            _mainConnectionState = MainConnectionState.NOT_INITIALIZED;
            _deviceRobotVisionModuleState = DeviceRobotVisionModuleState.NOT_INITIALIZED;
            _processingInstanceStateHandler.setProcessingInstanceState(ProcessingInstanceState.NOT_INITIALIZED);

        } else if (_serverComSocket.isClosed()) {
            // A socket closed elsewhere is reported through tryClosingSocket so the states become
            // SOCKET_CLOSED.
            tryClosingSocket("updateConnectionStateToServer", "socket is closed");

        } else {
            try {
                // Only an OK reply changes the states, and it resets them to SERVER_CONNECTED with
                // no device. A non-OK reply leaves the previous states as they were.
                if (isResponseOK(sendCommandToServer(ClientCommandsGeneric.CHECK_SERVER))) {
                    _mainConnectionState = MainConnectionState.SERVER_CONNECTED;
                    _deviceRobotVisionModuleState = DeviceRobotVisionModuleState.NO_UNIVISION;
                    _processingInstanceStateHandler.setProcessingInstanceState(ProcessingInstanceState.NO_UNIVISION);
                }

            } catch (IOException socketException) {
                //connection lost
                tryClosingSocket("updateConnectionStateToServer", socketException.getMessage());
            } catch (IllegalStateException illegalStateException) {
                //nothing to do
            }
        }
    }


    /**
     * Check whether the server application and the uniVision device can be reached
     * and update the states accordingly
     * Check is only done if the connection to the UR device was established
     */
    public synchronized void updateConnectionStateToServerAndUnivision() {

        //prevent socket of being accidentally used from EDT and causing the UI to be blocked
        if (SwingUtilities.isEventDispatchThread()) {
            GenericComponents.stampedPrint("updateConnectionStateToServerAndUnivision","On Event dispatched thread");
        }

        try {
            // only check server if the socket is open
            updateConnectionStateToServer();


            // The device query runs only when the server check left the state at SERVER_CONNECTED.
            // An OK server check always does that, so the device state is re-queried on every
            // call.
            if (_mainConnectionState == MainConnectionState.SERVER_CONNECTED) {
                //Port is open, check if uniVision is found
                String serverReply = sendCommandToServer(ClientCommandsGeneric.CHECK_UNIVISION);

                if (isResponseOK(serverReply)) {
                    //can be found on network

                    //get feedback part of string
                    int comStateNumber = parseConnectionState(shortenFeedbackMessage(serverReply).trim());

                    // This may move the state to UNIVISION_CONNECTED and trigger the processing
                    // instance status query inside the same call.
                    updateConnectionStates(comStateNumber);
                }
            }

        } catch (IOException socketException) {
            //connection lost
            tryClosingSocket("updateConnectionStateToServerAndUnivision", socketException.getMessage());
        } catch (IllegalStateException illegalStateException) {
            //nothing to do
        }
    }

    /**
     * check the processing instance handler's status:
     * - Sets the {@code ProcessingInstanceState} to NO_UNIVISION if not connected with the server or the uniVision device
     * - Sets the processing instance's state string on successful feedback
     *
     * @throws SocketException if lost connection to server or exceeding the allowed time-out threshold
     */
    public synchronized void sendCheckProcessingInstanceStatus() throws SocketException, IllegalStateException {
        //send acknowledge command to server and get feedback message
        String reply = sendCommandToServer(ClientCommandsGeneric.CHECK_PROCESSING_INSTANCE_STATUS);

        if (isResponseOK(reply)) {
            // If the INFO or STATE parsing below throws, the handler keeps CONNECTED_NO_STRING
            // because that state is set first.
            String shortReply = shortenFeedbackMessage(reply).trim();

            //Init with simple connected state
            _processingInstanceStateHandler.setProcessingInstanceState(ProcessingInstanceState.CONNECTED_NO_STRING);

            // Info strings are stored before the state, so a bad STATE value leaves the new info
            // list paired with CONNECTED_NO_STRING.
            _processingInstanceStateHandler.setInfoStrings(GenericComponents.parseMessage(shortReply, "INFO:", ";"));
            _processingInstanceStateHandler.setProcessingInstanceStateString(GenericComponents.parseMessage(shortReply, "STATE:", ";"));
        } else {
            //should not happen, in this case we are lost in hyper space
            _processingInstanceStateHandler.setProcessingInstanceState(ProcessingInstanceState.NO_UNIVISION);
        }
    }

    /**
     * Disconnects from server by closing the socket connection
     *
     * @throws IllegalStateException if not connected with a uniVision device
     */
    public void disconnectFromServer() throws IllegalStateException {
        try {
            // The lock may have been taken in another method, so it is released here before
            // closing. If the calling thread does not own it, the unlock fails and is logged, and
            // the socket is closed anyway.
            unlockServerCom();
        } catch (IllegalMonitorStateException invalidUnlock) {
            //tried to unlock unowned lock
            GenericComponents.stampedPrint("disconnectFromServer","Tried to unlock unowned lock");
        }
        // Closing the socket makes any read blocked in readFully on another thread fail with an
        // IOException, which ends that operation. That thread holds the monitor, so the socket is
        // closed here without it; tryClosingSocket then waits for the monitor and sets the states.
        Socket socket = _serverComSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException error) {
                GenericComponents.stampedPrint("disconnectFromServer", error.getMessage());
            }
        }
        tryClosingSocket("disconnectFromServer", "Closing socket to cancel all ongoing operations");
    }


    /**
     * Send command to server to take an image with the camera and store it in a buffer that can send to it in a separate port that is newly opened on the server for this purpose
     *
     * @param imageWidth the desired camera image width in pixels
     * @return the server's feedback
     * @throws SocketException       if the sending operation had a connection error
     * @throws IllegalStateException if not connected with the calibration object and uniVision
     */
    public synchronized String sendReceiveImage(int imageWidth) throws SocketException, IllegalStateException {
        //compile command message with suffix for image width
        final String commandMsg = ClientCommandsCalibration.RECEIVE_IMAGE + ';' + "IMAGE_WIDTH:" + imageWidth + ';';

        // For example, a width of 640 produces the command "RECEIVE_IMAGE;IMAGE_WIDTH:640;".
        return sendCommandToServer(commandMsg);
    }


    /**
     * @param targetCalibPose the first pose of the created calibration targets ({@code Pose} in meters and rad)
     * @return the server's feedback
     * @throws SocketException if the sending operation had a connection error
     */
    public synchronized String sendTargetCalibrationPoses(Pose targetCalibPose) throws SocketException, IllegalStateException {
        //compile command message
        final String commandMsg = ClientCommandsCalibration.LOAD_CALIBRATION_POSES + ';' + targetCalibPose.toString();

        return sendCommandToServer(commandMsg);
    }

    /**
     * Sends a message to the server, that would request calibration state from UniVision
     *
     * @return the server's feedback
     * @throws SocketException if the sending operation had a connection error
     * @throws IllegalStateException if not connected with the uniVision device
     */
    public synchronized String sendRequestCalibrationState() throws SocketException, IllegalStateException {
        // This accepts both SERVER_CONNECTED and UNIVISION_CONNECTED, unlike the other calibration
        // commands, which need UNIVISION_CONNECTED.
        if (_mainConnectionState.ordinal() >= MainConnectionState.SERVER_CONNECTED.ordinal()) {

            return sendCommandToServer(ClientCommandsCalibration.REQUEST_CALIBRATION_STATE);
        } else {
            throw new SocketException("No connection to uniVision. Establish connection first");
        }
    }

    /**
     * loads the calibration job inside the uniVision server application
     *
     * @param calibJobName name of the calibration job to be loaded
     * @return the server's feedback
     * @throws SocketException                  if the sending operation timed out or had a connection error
     * @throws IllegalStateException            if not connected with the uniVision device
     */
    public synchronized String sendLoadUnivisionCalibrationJob(String calibJobName) throws SocketException, IllegalStateException {
        if (_mainConnectionState == MainConnectionState.UNIVISION_CONNECTED) {

            //extend socket timeout to enable job loading
            int previousTimeout = _serverComSocket.getSoTimeout();
            // Loading a job can take much longer than the default, so the read timeout is raised
            // to 120 s for this single reply. The previous value is restored only when the command
            // returns normally. A thrown I/O error has already closed the socket.
            setSocketTimeout(EXTENDED_MAX_TIMEOUT_MS);

            final String commandMessage = ClientCommandsCalibration.LOAD_UNIVISION_CALIBRATION_JOB + ';' + "JOB_NAME:" + calibJobName + ';';

            String serverResponse = sendCommandToServer(commandMessage);

            //reset socket timeout
            setSocketTimeout(previousTimeout);

            return serverResponse;
        } else {
            throw new SocketException("No connection to uniVision. Establish connection first");
        }
    }

    /**
     * trigger a save of the current robot pose in the FOV and take an image with the camera
     *
     * @return the server's feedback
     * @throws SocketException       if the sending operation timed out or had a connection error or if uniVision is not connected
     * @throws IllegalStateException if lost connection to server or exceeding the allowed time-out threshold
     */
    public synchronized String sendSaveRobotPoseAndTakeImage() throws SocketException, IllegalStateException {
        //only check for Univision connection
        if (_mainConnectionState == MainConnectionState.UNIVISION_CONNECTED) {

            //extend socket timeout to enable job loading
            int previousTimeout = _serverComSocket.getSoTimeout();
            // The same timeout extension as for job loading applies to the reply of the capture
            // command.
            setSocketTimeout(EXTENDED_MAX_TIMEOUT_MS);

            final String commandMsg = ClientCommandsCalibration.SAVE_ROBOT_POSE_AND_TAKE_IMAGE;

            String serverResponse = sendCommandToServer(commandMsg);

            //reset socket timeout
            setSocketTimeout(previousTimeout);

            return serverResponse;
        } else {
            throw new SocketException("No connection to uniVision. Establish connection first");
        }
    }

    /**
     * lets the uniVision device check if all needed data are collected for the uniVision camera calibration
     *
     * @param calibrationCase the selected calibration task
     * @param calibrationTarget the selected calibration target
     * @return the server's feedback
     * @throws SocketException                 if the sending operation timed out or had a connection error or if uniVision is not connected
     * @throws IllegalStateException if lost connection to server or exceeding the allowed time-out threshold
     */
    public synchronized String sendAllDataCollected(CalibInstallationNodeContribution.CalibrationCase calibrationCase, CalibInstallationNodeContribution.CalibrationTargets calibrationTarget) throws SocketException, IllegalStateException {
        //only check for Univision connection

        if (_mainConnectionState == MainConnectionState.UNIVISION_CONNECTED) {

            //extend socket timeout to enable job loading
            int previousTimeout = _serverComSocket.getSoTimeout();
            // The completeness check uses the same extended timeout, and restoring it is skipped
            // if the command throws.
            setSocketTimeout(EXTENDED_MAX_TIMEOUT_MS);

            //compile command message
            final String commandMessage = ClientCommandsCalibration.ALL_DATA_COLLECTED + ';' + "CALIB_CASE:" + calibrationCase + ';' + "CALIB_TARGET:" + calibrationTarget + ';';

            String serverResponse = sendCommandToServer(commandMessage);

            //reset socket timeout
            setSocketTimeout(previousTimeout);

            return serverResponse;
        } else {
            throw new SocketException("No connection to uniVision. Establish connection first");
        }
    }

    /**
     * Return current firmware version of the uniVision device
     *
     * @return the server's feedback
     * @throws SocketException       if the sending operation timed out or had a connection error or if uniVision is not connected
     * @throws IllegalStateException if lost connection to server or exceeding the allowed time-out threshold
     */
    public synchronized String sendGetFirmwareVersion() throws SocketException, IllegalStateException {
        //only check for Univision connection
        if (_mainConnectionState == MainConnectionState.UNIVISION_CONNECTED) {
            final String commandMsg = ClientCommandsCalibration.GET_FIRMWARE;

            return sendCommandToServer(commandMsg);
        } else {
            throw new SocketException("No connection to uniVision. Establish connection first");
        }
    }

    /**
     * loads the job inside the uniVision server application
     *
     * @param jobName name of the job to be loaded
     * @return the server's feedback
     * @throws SocketException       if the sending operation timed out or had a connection error or if uniVision is not connected
     * @throws IllegalStateException if lost connection to server or exceeding the allowed time-out threshold
     */
    public synchronized String sendLoadUnivisionJob(String jobName) throws SocketException, IllegalStateException {
        //only check for Univision connection
        if (_mainConnectionState == MainConnectionState.UNIVISION_CONNECTED) {

            //extend socket timeout to enable job loading
            int previousTimeout = _serverComSocket.getSoTimeout();
            // The job load reply may take up to 120 s, and the previous timeout is restored after
            // a normal return.
            setSocketTimeout(EXTENDED_MAX_TIMEOUT_MS);

            final String commandMessage = ClientCommandsRuntime.LOAD_UNIVISION_JOB + ';' + "JOB_NAME:" + jobName + ';';
            String serverResponse = sendCommandToServer(commandMessage);

            setSocketTimeout(previousTimeout);

            return serverResponse;
        } else {
            throw new SocketException("No connection to uniVision. Establish connection first");
        }
    }

    /**
     * Prepare calculation of the orientation of the ground reference coordinate frame only using robot eye calibration
     *
     * @param calibrationTarget the calibration target to be detected on the uniVision server
     * @return the server's feedback
     * @throws SocketException       if the sending operation timed out or had a connection error
     * @throws IllegalStateException if lost connection to server or exceeding the allowed time-out threshold
     */
    public synchronized String sendCalibrateObjectGround(CalibInstallationNodeContribution.CalibrationTargets calibrationTarget) throws SocketException, IllegalStateException {
        // There is no state check here. sendCommandToServer throws IllegalStateException when not
        // connected, and it also sends in SERVER_CONNECTED.
        final String commandMessage = ClientCommandsCalibration.CALIBRATE_OBJECT_GROUND + ';' + "CALIB_TARGET:" + calibrationTarget + ';';

        return sendCommandToServer(commandMessage);
    }

    /**
     * sends a {@code Command} and returns the server's response containing the 6D pose of a single object or calibration target
     *
     * @param commandMsg the command to the server
     * @return the received pose as a {@code Double[]}
     * @throws InterruptedException if the command failed or the pose could not be read
     */
    private synchronized Double[] requestAndReadSinglePoseFromServer(String commandMsg) throws InterruptedException {
        Double[] pose;

        try {
            //send the command and receive the pose
            String response = sendCommandToServer(commandMsg);
            if (isResponseOK(response)) {
                // A single pose is 6 doubles, so the expected message is 6 * 8 = 48 bytes
                // following the OK reply.
                final int coordsPerPose = 6;
                final int messageSize = coordsPerPose * Double.BYTES;

                pose = readPoseData(messageSize);

            } else {
                // The whole reply text becomes the exception message, so the caller sees the
                // server's error.
                throw new InterruptedException(response);
            }
        } catch (Exception sendCommandError) {
            // Every failure, including the InterruptedException thrown just above, is rethrown as
            // an InterruptedException carrying only the original message. Socket errors have
            // already closed the connection by this point.
            throw new InterruptedException(sendCommandError.getMessage());
        }

        return pose;
    }

    /**
     * Requests the pose of the selected calibration target to be shown in the calibration UI as reference by sending an acknowledge to the server
     *
     * @param firstCalibPose  the first (calibration) pose of the product
     * @param calibrationCase the selected calibration task
     * @return a {@code Double[]} containing the calibration target pose elements
     * @throws InterruptedException if the command could not be send to the server
     */
    public synchronized Double[] requestCalibrationTargetPose(Pose firstCalibPose, CalibInstallationNodeContribution.CalibrationCase calibrationCase) throws InterruptedException {
        // Fields are separated by ';', giving
        // "REQUEST_CALIB_TARGET_POSE;CALIB_POSE:<pose>;CALIB_CASE:<case>;".
        final String commandMessage = ClientCommandsCalibration.REQUEST_CALIB_TARGET_POSE + ';' + "CALIB_POSE:" + firstCalibPose.toString() + ";" + "CALIB_CASE:" + calibrationCase.toString() + ';';

        return requestAndReadSinglePoseFromServer(commandMessage);
    }

    /**
     * Sends the detect objects command over the socket connection to the server
     *
     * @param calibrationCase the selected calibration task
     * @return the server's feedback
     * @throws SocketException if the sending operation had a connection error
     */
    public synchronized String sendDetectObjects(CalibInstallationNodeContribution.CalibrationCase calibrationCase) throws SocketException, IllegalStateException {
        final String commandMessage = ClientCommandsRuntime.DETECT_OBJECTS + ';' + "CALIB_CASE:" + calibrationCase.toString() + ';';

        return sendCommandToServer(commandMessage);
    }

    /**
     * Receives the poses of the detected objects on the uniVision device
     *
     * @param poseSize the size of the message containing the detected poses in bytes
     * @return the received poses as a {@code Double[]}
     * @throws IOException if the receiving operation had a connection error
     */
    public synchronized Double[] receiveObjectPoses(int poseSize) throws IOException {
        // The value count is poseSize / 8. For example, 96 bytes yield 12 doubles, which the
        // caller has to split into poses.
        return readPoseData(poseSize);
    }

    /**
     * Converts a full uniVision feedback message (form the server) and returns only the feedback itself
     *
     * @param fullMessage the full uniVision feedback message ({@link ServerCom#RESPONSE_OK_PREFIX} or {@link ServerCom#RESPONSE_ERROR_PREFIX} are contained)
     * @return the shortened uniVision feedback message
     * @throws IllegalArgumentException if the {@code String} does not contain a LIMA message or could not be parsed
     * @throws IndexOutOfBoundsException if the {@code String} does not contain the context ending strings '>' or '>:'
     */
    public static String shortenFeedbackMessage(String fullMessage) throws IllegalArgumentException, IndexOutOfBoundsException {
        // A null or empty reply returns a descriptive text instead of throwing.
        if (fullMessage != null && !fullMessage.isEmpty()) {
            //ignore empty or leading/trailing spaces
            String trimmedMsg = fullMessage.trim();

            //get ok or error message parts
            boolean isErrorMsg = trimmedMsg.contains(RESPONSE_ERROR_PREFIX);
            // When a reply contains both prefixes, the error branch below takes precedence.
            boolean isOkMsg = trimmedMsg.contains(RESPONSE_OK_PREFIX);

            String response;
            if (!isErrorMsg && !isOkMsg) {
                //neither ok nor error prefix, keep the whole message
                response = trimmedMsg;

            } else {
                //either ok or error
                if (isErrorMsg) {
                    //error message
                    response = GenericComponents.parseMessage(trimmedMsg, RESPONSE_ERROR_PREFIX, null);

                    //check if message contains LIMA error
                    boolean isLimaMessage = response.contains("LIMA");
                    // A LIMA error returns right here and skips the context-end handling below.
                    if (isLimaMessage) {
                        //handle LIMA message i.e. 'RESPONSE_ERROR_PREFIX<LIMA DIR="Error" ErrorNumber = "8" Firmware="EVNEVEX_Vision.* 00.03.10.04.r5409" Timestamp="636978662067521886" />'
                        String result = GenericComponents.parseMessage(response, "<LIMA DIR=\"Error\" ", "/>");
                        return "uniVision error = " + result;
                    }

                } else {
                    //just ok message
                    response = GenericComponents.parseMessage(trimmedMsg, RESPONSE_OK_PREFIX, null);
                }
            }

            // ">:" has to be checked before ">", because ">" also matches inside ">:". Checking
            // ">" first would leave a leading ':' on the result.
            final String contextEndShort = ">";
            final String contextEndFull = contextEndShort + ':';

            //check if the string contains the context ending string
            if (response.contains(contextEndFull)) {
                //handle string: RESPONSE_OK_PREFIX<error/ok/lima message>[error>:] formatted response
                return GenericComponents.parseMessage(response, contextEndFull, null);
            } else if (response.contains(contextEndShort)) {
                //handle string: RESPONSE_OK_PREFIX<error/ok message>[error>] formatted response
                return GenericComponents.parseMessage(response, contextEndShort, null);
            } else {
                //other
                return response;
            }
        } else {
            // This text has no OK prefix, so isResponseOK on it is false.
            return "uniVision device response is undefined or empty";
        }
    }
    public List<String> getProcessingInstanceInfoStrings() {

        return _processingInstanceStateHandler.getInfoStrings();
    }
    public ProcessingInstanceState getProcessingInstanceState() {
        return _processingInstanceStateHandler.getProcessingInstanceState();
    }
}
