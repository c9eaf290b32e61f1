package utils;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Icons of the program, by index. The images themselves are not part of the sources, so every
 * index gives a blank placeholder of the right size. Each icon is made once and cached, so the
 * same index always gives the same icon object.
 */
public class Resources {

    /**
     * Number of icon indexes; the highest index used is 44.
     */
    private static final int ICON_COUNT = 45;

    private static ImageIcon smallIcons[] = new ImageIcon[ICON_COUNT];
    private static ImageIcon icons[] = new ImageIcon[ICON_COUNT];

    public static ImageIcon splashIcon = blankIcon(320, 200, "splash");

    private static ImageIcon blankIcon(int width, int height, String description) {
        return new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB),
                             description);
    }

    /**
     * 16 pixel icon of the given index.
     */
    public static synchronized ImageIcon getSmallIcon(int i) {
        if (smallIcons[i] == null) {
            smallIcons[i] = blankIcon(16, 16, "small icon " + i);
        }
        return smallIcons[i];
    }

    /**
     * 32 pixel icon of the given index.
     */
    public static synchronized ImageIcon getIcon(int i) {
        if (icons[i] == null) {
            icons[i] = blankIcon(32, 32, "icon " + i);
        }
        return icons[i];
    }

    /**
     * Every 32 pixel icon, in index order, so an icon's position is its index.
     */
    public static ImageIcon[] getAvailableIcons() {
        ImageIcon available[] = new ImageIcon[ICON_COUNT];
        for (int i = 0; i < ICON_COUNT; i++) {
            available[i] = getIcon(i);
        }
        return available;
    }
}
