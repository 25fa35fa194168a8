// Stand-in for Fabric Loader (launch), written for DalneTro: applies the mod's mixins, calls its entry point, runs the client.
package net.fabricmc.loader.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public final class StandInLaunch {
    private static Function<String, String> runner;

    private StandInLaunch() {
    }

    public static void main(String[] args) throws IOException {
        Function<String, String> run = launch(Path.of(args.length > 0 ? args[0] : ""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = "";
        while (line != null && !line.strip().equals("quit")) {
            line = in.readLine();
            // The end of input quits too, so the client stops as when its window closes.
            String command = line == null ? "quit" : line;
            if (!command.isBlank()) {
                String output = run.apply(command);
                System.out.print(output.isEmpty() || output.endsWith("\n") ? output : output + "\n");
                System.out.flush();
            }
        }
    }

    /** Starts the client once per JVM; later calls return the same command runner. */
    @SuppressWarnings("unchecked")
    public static synchronized Function<String, String> launch(Path gameDir) {
        if (runner != null) {
            return runner;
        }
        try {
            TransformingClassLoader loader = new TransformingClassLoader(StandInLaunch.class.getClassLoader());
            MixinService.loader = loader;
            JsonObject mod = readModJson();
            MixinBootstrap.init();
            // Each mixins entry must be a string here, because getAsString rejects anything else;
            // Fabric Loader also accepts an object that names the config and its environment.
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.getAsString());
                log("Added mixin config " + config.getAsString());
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, Phase.INIT);
            gotoPhase.invoke(null, Phase.DEFAULT);
            loader.transformer = MixinService.transformerFactory.createTransformer();

            Class<?> main = Class.forName("net.minecraft.client.main.Main", false, loader);
            // Loading any class has prepared the configs; their targets load now so the log shows each mixin applied.
            for (Config config : Mixins.getConfigs()) {
                for (String target : config.getConfig().getTargets()) {
                    Class.forName(target.replace('/', '.'), false, loader);
                }
            }
            main.getMethod("prepare", Path.class).invoke(null, gameDir.toAbsolutePath());
            // Only client entry points are called here, each named by a plain class and built with
            // its no-argument constructor; Fabric Loader calls main entry points first and also
            // accepts method or field references and language adapters.
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                Object initializer = Class.forName(entry.getAsString(), true, loader).getConstructor().newInstance();
                initializer.getClass().getMethod("onInitializeClient").invoke(initializer);
                log("Called client entry point " + entry.getAsString());
            }
            runner = (Function<String, String>) main.getMethod("start").invoke(null);
            return runner;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Launch failed", e.getCause());
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Launch failed", e);
        }
    }

    static void log(String message) {
        System.err.println("[DalneTro launch] " + message);
    }

    private static JsonObject readModJson() throws IOException {
        try (InputStream in = StandInLaunch.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IOException("fabric.mod.json is not on the classpath");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
