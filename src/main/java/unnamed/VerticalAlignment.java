/*
 * Integer constants for vertical placement: top 0, center 1, bottom 2.
 */
package unnamed;

/**
 * 通用的位置定义类，垂直方向.
 */
public interface VerticalAlignment {

    int TOP = 0;

    int CENTER = 1;

    int BOTTOM = 2;

}
