/* Stand-in for Minecraft 1.7.10's net.minecraft.util.ChatComponentStyle: only the members the mod and the stand-ins call. */
package net.minecraft.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ChatComponentStyle implements IChatComponent {
    protected List<IChatComponent> siblings = new ArrayList<IChatComponent>();
    private ChatStyle style;

    @Override
    public IChatComponent func_150257_a(IChatComponent sibling) {
        sibling.func_150256_b().func_150221_a(func_150256_b());
        siblings.add(sibling);
        return this;
    }

    @Override
    public List<IChatComponent> func_150253_a() {
        return siblings;
    }

    @Override
    public IChatComponent func_150258_a(String text) {
        return func_150257_a(new ChatComponentText(text));
    }

    @Override
    public IChatComponent func_150255_a(ChatStyle style) {
        this.style = style;
        for (IChatComponent sibling : siblings)
            sibling.func_150256_b().func_150221_a(style);
        return this;
    }

    @Override
    public ChatStyle func_150256_b() {
        if (style == null) {
            style = new ChatStyle();
            for (IChatComponent sibling : siblings)
                sibling.func_150256_b().func_150221_a(style);
        }
        return style;
    }

    /** This component, then every sibling depth first. */
    @Override
    public Iterator<IChatComponent> iterator() {
        // Hands out the components themselves, where the game's iterator gives copies of the
        // siblings with copied styles, so changes made through it reach the tree only here.
        List<IChatComponent> all = new ArrayList<IChatComponent>();
        all.add(this);
        for (IChatComponent sibling : siblings)
            for (IChatComponent part : sibling)
                all.add(part);
        return all.iterator();
    }

    @Override
    public final String func_150260_c() {
        StringBuilder text = new StringBuilder();
        for (IChatComponent part : this)
            text.append(part.func_150261_e());
        return text.toString();
    }

    @Override
    public final String func_150254_d() {
        StringBuilder text = new StringBuilder();
        for (IChatComponent part : this)
            text.append(part.func_150256_b().func_150218_j()).append(part.func_150261_e()).append(EnumChatFormatting.RESET);
        return text.toString();
    }
}
