// Part of the host program stand-in (the teach pendant program is not rebuilt here): the plain values
// that the host API hands to the plug-in.
package standin.host;

import com.ur.urcap.api.domain.feature.Feature;
import com.ur.urcap.api.domain.function.Function;
import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.value.expression.Expression;
import com.ur.urcap.api.domain.value.jointposition.JointPositions;
import com.ur.urcap.api.domain.value.robotposition.PositionParameters;
import com.ur.urcap.api.domain.variable.GlobalVariable;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class Values {
    private Values() {
    }

    /** x, y, z in metres and rx, ry, rz in radians, printed as a script pose. */
    public static final class ScriptPose implements Pose {
        public final double[] values;

        public ScriptPose(double... values) {
            this.values = values.clone();
        }

        /** Reads "p[x, y, z, rx, ry, rz]" or the six numbers alone. */
        public static ScriptPose parse(String text) {
            String[] parts = text.trim().replaceFirst("^p\\[", "").replaceFirst("]$", "").split("\\s*,\\s*");
            if (parts.length != 6) {
                throw new IllegalArgumentException("A pose has six values: " + text);
            }
            return new ScriptPose(Arrays.stream(parts).mapToDouble(Double::parseDouble).toArray());
        }

        @Override
        public String toString() {
            return Arrays.stream(values).mapToObj(Double::toString).collect(Collectors.joining(", ", "p[", "]"));
        }
    }

    /** Joint angles in radians. */
    public record Joints(double... angles) implements JointPositions {
    }

    public record Position(Pose getPose, JointPositions getJointPositions) implements PositionParameters {
    }

    public record Text(String text) implements Expression {
        @Override
        public String toString() {
            return text;
        }
    }

    public record Global(String getDisplayName, Expression initialValue) implements GlobalVariable {
        @Override
        public Type getType() {
            return Type.GLOBAL;
        }
    }

    public static final class NamedFeature implements Feature {
        public final String name;
        public Pose pose;

        NamedFeature(String name, Pose pose) {
            this.name = name;
            this.pose = pose;
        }

        @Override
        public boolean isResolvable() {
            return pose != null;
        }
    }

    public record ScriptFunction(String name, String... arguments) implements Function {
    }
}
