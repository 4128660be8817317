/*
 * Builds text commands for the vision server, sends them through the shared ServerCom.INSTANCE,
 * and checks each reply before use. Every public call follows the same path: format a command, get
 * the reply, and pass it through prepareServerReply. That step trims the reply and turns an empty
 * or negative numeric reply into a BadAttributeValueExpException carrying readable text from
 * errorCodes. getTargetPose also parses the checked reply into numbers.
 */
package com.evnevex.robot.vision.impl;

import com.evnevex.robot.vision.impl.installation.CalibInstallationNodeContribution;
import com.evnevex.robot.vision.impl.runtime.daemon.ServerCom;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import javax.management.BadAttributeValueExpException;

/**
 * Sends commands to the robot vision server and checks its replies for error codes.
 */
public class RobotVisionAPIHandler {

    /**
     * Maps positive error codes to messages. Replies carry the codes negated, and
     * set_error_code_message takes the absolute value before the lookup. The double-brace
     * initialiser creates an anonymous HashMap subclass that is filled once when the class loads.
     */
    static final Map<Integer, String> errorCodes = new HashMap<Integer, String>() {{
        put(5001, "General Error");
        put(5002, "Badly formatted request");
        put(5003, "No connection to univision");
        put(5004, "Unknown univision job name");
        put(5005, "Badly configured univision job");
        put(5006, "Calibration failed");
        put(5007, "No calibration data");
        put(5008, "No object found");
        put(5009, "Bad or empty device robot vision message");
        put(5010, "Index error");
    }};


    /**
     * Besides trimming the ends, this removes every line break inside the reply, so a multi-line
     * reply is joined into one line.
     */
    private static String trimServerResponse(String responseMsg) {
        return responseMsg.trim().replace("\n", "").replace("\r", "");
    }

    private static String set_error_code_message(Integer error_code) {
        // For example, -5008 becomes 5008 and maps to No object found. Codes not in the table give
        // Unknown error code, and so does Integer.MIN_VALUE, whose absolute value stays negative.
        error_code = Math.abs(error_code);
        return errorCodes.getOrDefault(error_code, "Unknown error code");
    }


    private static class replyCheckResult {
        public Boolean isOk;
        public String message;
        
        public replyCheckResult(Boolean ok, String message) {
            this.isOk = ok;
            this.message = message;
        }
    }

    /**
     * BadAttributeValueExpException keeps its text only for toString; this one also returns it from
     * getMessage, which the callers log and show.
     */
    private static BadAttributeValueExpException replyException(String message) {
        return new BadAttributeValueExpException(message) {
            @Override
            public String getMessage() {
                return message;
            }
        };
    }

    private static String prepareServerReply(String message) throws BadAttributeValueExpException {
        if (message == null || message.isEmpty()) {
            throw replyException("General Error");
        }

        String trimmedMessage = trimServerResponse(message);
        // Only replies that start with a minus sign are examined for an error code. A reply such
        // as -5003 parses and throws with its mapped message. One that starts with a minus but is
        // not a whole integer, such as -1.5, is reported as General Error, while -0 parses to zero
        // and is returned as a normal reply.
        if (trimmedMessage.startsWith("-")) {
            try {
                int returnCode = Integer.parseInt(trimmedMessage);
                if (returnCode < 0) {
                    throw replyException(set_error_code_message(returnCode));
                }
            } catch (NumberFormatException e) {
                throw replyException("General Error");
            }
        }
        return trimmedMessage;
    }

    private static String getFormattedCalibCase() {
        // Lower-cases the current calibration case read from CalibInstallationNodeContribution.
        // The result becomes the first argument inside the command brackets.
        return CalibInstallationNodeContribution.getCalibrationCase().toString().toLowerCase();
    }

    /**
     * For example, (0.1, -0.2 ,0.3) loses its parentheses, splits on commas and their surrounding
     * spaces into three parts, and yields {0.1, -0.2, 0.3}. The number of values is not checked,
     * so callers get whatever count the reply holds.
     */
    private static Double[] parsePose(String poseString) {
        // Remove surrounding parentheses if present
        if (poseString.startsWith("(") && poseString.endsWith(")")) {
            // Parentheses are stripped only when both are present. A reply with just one of them
            // keeps it and then fails number parsing.
            poseString = poseString.substring(1, poseString.length() - 1);
        }

        // Check if input is empty
        if (poseString.isEmpty()) {
            throw new IllegalStateException("Unexpected response format: '" + poseString + "'");
        }

        // Split by commas, potentially with whitespace
        String[] parts = poseString.split("\\s*,\\s*");

        // Initialize array to hold parsed double values
        Double[] result = new Double[parts.length];

        try {
            for (int i = 0; i < parts.length; i++) {
                result[i] = Double.parseDouble(parts[i]);
            }
            return result;
        } catch (NumberFormatException e) {
            // An empty part, as in 1,,2, or any non-numeric text also ends up here, with the
            // original exception kept as the cause.
            throw new IllegalStateException("Failed to parse target pose from response: '" + poseString + "'", e);
        }
    }


    public static void calibrateTarget(String targetID) throws SocketException, BadAttributeValueExpException {
        final String commandMessage = "calibration:target[" + getFormattedCalibCase() + "," + targetID + "];";
        final String serverReply = ServerCom.INSTANCE.sendCommandToServer(commandMessage);
        // The reply is checked only for an error and its content is discarded, so success means
        // the server did not return an empty reply or a negative code.
        prepareServerReply(serverReply);
    }

    public static Double[] getTargetPose(String targetID) throws SocketException, IllegalStateException, BadAttributeValueExpException {
        final String commandMessage = "target:pose[" + getFormattedCalibCase() + "," + targetID + "];";
        final String responseMsg = ServerCom.INSTANCE.sendCommandToServer(commandMessage);
        // Error replies throw here before parsing, so parsePose only sees replies that are not
        // negative codes.
        String trimmedMessage = prepareServerReply(responseMsg);
        return parsePose(trimmedMessage);
    }

    public static String getValue(Integer valueType) throws SocketException, BadAttributeValueExpException {
        // valueType is sent as its decimal text, and a null valueType throws NullPointerException
        // before anything is sent. The checked reply is returned as the raw trimmed string.
        final String commandMessage = "value:get[" + valueType.toString() + "];";
        final String serverReply = ServerCom.INSTANCE.sendCommandToServer(commandMessage);
        return prepareServerReply(serverReply);
    }
}
