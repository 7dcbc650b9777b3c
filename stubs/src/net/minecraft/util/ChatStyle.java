/* Stand-in for Minecraft 1.7.10's net.minecraft.util.ChatStyle: only the members the mod and the stand-ins call. */
package net.minecraft.util;

import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;

/** Unset values (null) are taken from the parent style. */
public class ChatStyle {
    private ChatStyle parentStyle;
    private EnumChatFormatting color;
    private ClickEvent clickEvent;
    private HoverEvent hoverEvent;

    public EnumChatFormatting func_150215_a() {
        return color != null ? color : parentStyle != null ? parentStyle.func_150215_a() : null;
    }

    public ClickEvent func_150235_h() {
        return clickEvent != null ? clickEvent : parentStyle != null ? parentStyle.func_150235_h() : null;
    }

    public HoverEvent func_150210_i() {
        return hoverEvent != null ? hoverEvent : parentStyle != null ? parentStyle.func_150210_i() : null;
    }

    public ChatStyle func_150238_a(EnumChatFormatting color) {
        this.color = color;
        return this;
    }

    public ChatStyle func_150241_a(ClickEvent event) {
        this.clickEvent = event;
        return this;
    }

    public ChatStyle func_150209_a(HoverEvent event) {
        this.hoverEvent = event;
        return this;
    }

    public ChatStyle func_150221_a(ChatStyle parent) {
        this.parentStyle = parent;
        return this;
    }

    /** The § code of the colour in effect, or "" when none is set here or above. */
    public String func_150218_j() {
        // Only the colour code is given; the game also adds bold, italic and the other format
        // codes.
        EnumChatFormatting color = func_150215_a();
        return color != null ? color.toString() : "";
    }
}
