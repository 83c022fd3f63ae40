/*
 * Loads an image stored as a resource beside the given class. A missing image throws
 * NullPointerException.
 */
package com.pelvavel;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import javax.imageio.ImageIO;

public class ImageLoader {

    public static BufferedImage load(Class<?> cls, String name) {
        try {
            return ImageIO.read(Objects.requireNonNull(cls.getResource(name), name));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
