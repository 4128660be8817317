/*
 * Holds the sizes and colours that GenericComponents and the views lay their widgets out with, so
 * spacing and widget sizes are changed in one place.
 */
package com.evnevex.robot.vision.impl;

import java.awt.Color;
import java.awt.Dimension;

public class Style {

    public static final Dimension TINY_VERTICAL_SPACE = new Dimension(0, 5);
    public static final Dimension SMALL_VERTICAL_SPACE = new Dimension(0, 15);
    public static final Dimension BIG_VERTICAL_SPACE = new Dimension(0, 30);

    public static final Dimension TINY_HORIZONTAL_SPACE = new Dimension(5, 0);
    public static final Dimension SMALL_HORIZONTAL_SPACE = new Dimension(15, 0);
    public static final Dimension BIG_HORIZONTAL_SPACE = new Dimension(30, 0);

    public static final Dimension LABEL_SIZE = new Dimension(300, 60);
    public static final Dimension INPUT_BOX_SIZE = new Dimension(250, 40);
    public static final Dimension BUTTON_SIZE = new Dimension(270, 40);
    public static final Dimension TEXT_BOX_SIZE = new Dimension(200, 40);

    public static class UrColor {
        public static final Color WHITE = Color.WHITE;
        public static final Color BLACK = Color.BLACK;
    }
}
