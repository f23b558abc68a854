package io.github.tellerel;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the album: one directory, or "全部" for everything.
 */
public class Folder {
    public final String name;
    public final List<MediaData> mediaList = new ArrayList<>();

    public Folder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
