// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
    /**
     * Key bindings and options keep fixed defaults in this stub and nothing is loaded, while the
     * game's Options reads the player's saved options file.
     */
    public final KeyMapping keyInventory =
            new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyDrop =
            new KeyMapping("key.drop", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Q, KeyMapping.Category.INVENTORY);
    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>(false);

    public OptionInstance<Boolean> operatorItemsTab() {
        return operatorItemsTab;
    }
}
