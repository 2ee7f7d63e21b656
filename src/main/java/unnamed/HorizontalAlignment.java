/*
 * Integer constants for horizontal placement: left 0, center 1, right 2.
 */
package unnamed;

/**
 * 通用的位置定义类，水平方向.
 */
public interface HorizontalAlignment {

    int LEFT = 0;

    int CENTER = 1;

    int RIGHT = 2;

}
