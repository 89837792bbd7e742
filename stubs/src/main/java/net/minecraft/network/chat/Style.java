// Stand-in for Minecraft's Style: only the click and hover events of a component.
package net.minecraft.network.chat;

public record Style(ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null);

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(clickEvent, hoverEvent);
    }
}
