/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package com.mojang.blaze3d.textures;

public enum FilterMode { NEAREST, LINEAR }
