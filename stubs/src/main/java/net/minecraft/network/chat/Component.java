// Stand-in for Minecraft's Component: a chat text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The text of this component followed by that of its siblings. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();
}
