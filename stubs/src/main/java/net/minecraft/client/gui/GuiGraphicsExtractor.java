// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

// Records what one frame draws, in screen coordinates, so the frame can be printed line by line.
public class GuiGraphicsExtractor {
    private final List<String> lines = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private int translateX;
    private int translateY;
    private String tooltip;

    // Moves everything drawn afterwards; call again with the negated amounts to undo.
    public void translate(int dx, int dy) {
        translateX += dx;
        translateY += dy;
    }

    /**
     * Nothing is drawn in this stub: each call that passes the scissor test only appends a
     * description line, which describe() joins, whereas the game's graphics object renders to the
     * screen.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        int ax = Math.min(x1, x2) + translateX;
        int ay = Math.min(y1, y2) + translateY;
        int bx = Math.max(x1, x2) + translateX;
        int by = Math.max(y1, y2) + translateY;
        // An element is kept whole if it overlaps the current scissor box at all and dropped
        // otherwise, unlike the game, which clips the drawing to the box pixel by pixel.
        if (shown(ax, ay, bx, by)) {
            lines.add("fill " + ax + "," + ay + ".." + bx + "," + by + " " + color(color));
        }
    }

    public void outline(int x, int y, int width, int height, int color) {
        int ax = x + translateX;
        int ay = y + translateY;
        if (shown(ax, ay, ax + width, ay + height)) {
            lines.add("outline " + ax + "," + ay + " " + width + "x" + height + " " + color(color));
        }
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        int ax = x + translateX;
        int ay = y + translateY;
        // The shadow flag is ignored here, while the game draws a shadowed copy under the text
        // when it is set.
        if (shown(ax, ay, ax + font.width(text), ay + font.lineHeight)) {
            lines.add("text " + quote(text) + " " + ax + "," + ay + " " + color(color));
        }
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        int ax = x + translateX;
        int ay = y + translateY;
        if (shown(ax, ay, ax + width, ay + height)) {
            lines.add("sprite " + sprite + " " + ax + "," + ay + " " + width + "x" + height);
        }
    }

    public void item(ItemStack stack, int x, int y) {
        int ax = x + translateX;
        int ay = y + translateY;
        if (stack.isEmpty() || !shown(ax, ay, ax + 16, ay + 16)) {
            return;
        }
        StringBuilder line = new StringBuilder("item ")
                .append(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                .append(" x").append(stack.getCount())
                .append(" ").append(quote(stack.getHoverName().getString()));
        if (stack.hasFoil()) {
            line.append(" glint");
        }
        if (stack.getDamageValue() > 0) {
            line.append(" damage ").append(stack.getDamageValue()).append("/").append(stack.getMaxDamage());
        }
        lines.add(line.append(" ").append(ax).append(",").append(ay).toString());
    }

    // The count and durability bar the game draws over an item.
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        int ax = x + translateX;
        int ay = y + translateY;
        if (stack.isEmpty() || !shown(ax, ay, ax + 16, ay + 16)) {
            return;
        }
        String line = stack.getCount() != 1 ? " x" + stack.getCount() : "";
        if (stack.getDamageValue() > 0) {
            line += " bar " + (stack.getMaxDamage() - stack.getDamageValue()) + "/" + stack.getMaxDamage();
        }
        if (!line.isEmpty()) {
            lines.add("decorations" + line + " " + ax + "," + ay);
        }
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] box = {x1 + translateX, y1 + translateY, x2 + translateX, y2 + translateY};
        scissors.push(box);
        lines.add("scissor " + box[0] + "," + box[1] + ".." + box[2] + "," + box[3]);
    }

    public void disableScissor() {
        scissors.pop();
        lines.add("scissor off");
    }

    // The last tooltip set during a frame is the one drawn, on top of everything.
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        StringBuilder text = new StringBuilder("tooltip " + x + "," + y + " [");
        for (int index = 0; index < lines.size(); index++) {
            text.append(index == 0 ? "" : ",").append(quote(lines.get(index).getString()));
        }
        tooltip = text.append("]").toString();
    }

    public void widget(AbstractWidget widget, boolean hovered) {
        lines.add(widget.describe() + (hovered ? " hovered" : ""));
    }

    public String describe() {
        List<String> frame = new ArrayList<>(lines);
        if (tooltip != null) {
            frame.add(tooltip);
        }
        return String.join("\n", frame);
    }

    private boolean shown(int x1, int y1, int x2, int y2) {
        int[] box = scissors.peek();
        return box == null || (x2 > box[0] && x1 < box[2] && y2 > box[1] && y1 < box[3]);
    }

    private static String color(int color) {
        return String.format("#%08X", color);
    }

    public static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
