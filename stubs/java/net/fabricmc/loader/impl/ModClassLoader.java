// Stand-in for Fabric Loader's class loading (stubs/, see the README). Run it as the JVM's system class loader
// (-Djava.system.class.loader=net.fabricmc.loader.impl.ModClassLoader): it defines the game's, the mods' and the
// tests' classes itself, each run through the real Mixin with the mods' mixin configs; the JDK, this loader and the
// libraries come from the class path unchanged.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class ModClassLoader extends ClassLoader {
	private static final List<String> LIBRARY_PACKAGES = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "net.fabricmc.",
		"org.spongepowered.", "com.llamalad7.", "org.objectweb.", "com.google.", "org.slf4j.", "org.junit.", "org.opentest4j.",
		"org.apiguardian.", "org.apache.");
	private IMixinTransformer transformer;

	static {
		registerAsParallelCapable();
	}

	public ModClassLoader(ClassLoader parent) {
		super(parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if(LIBRARY_PACKAGES.stream().anyMatch(name::startsWith)) return super.loadClass(name, resolve);

		synchronized(this.getClassLoadingLock(name)) {
			Class<?> loaded = this.findLoadedClass(name);
			if(loaded == null) {
				byte[] bytes = this.getClassBytes(name);
				if(bytes == null) throw new ClassNotFoundException(name);
				bytes = this.transformer().transformClassBytes(name, name, bytes);
				loaded = this.defineClass(name, bytes, 0, bytes.length);
			}
			if(resolve) this.resolveClass(loaded);
			return loaded;
		}
	}

	byte[] getClassBytes(String name) {
		try(InputStream in = this.getResourceAsStream(name.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		} catch(IOException e) {
			return null;
		}
	}

	boolean isClassLoaded(String name) {
		return this.findLoadedClass(name) != null;
	}

	/** Starts Mixin and MixinExtras with every mod's mixin config, for the client, up to the default phase. */
	private synchronized IMixinTransformer transformer() {
		if(this.transformer == null) {
			MixinBootstrap.init();
			FabricLoaderImpl.INSTANCE.getMixinConfigs().forEach(Mixins::addConfiguration);
			MixinExtrasBootstrap.init();
			MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
			try {
				Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
				gotoPhase.setAccessible(true);
				gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
				gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
			} catch(ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			this.transformer = ModMixinService.transformer;
		}
		return this.transformer;
	}
}
