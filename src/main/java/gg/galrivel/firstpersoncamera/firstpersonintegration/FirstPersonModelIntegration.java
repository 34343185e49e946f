/*
 * Connects the camera to an optional first-person model mod, identified by MOD_ID, using only
 * reflection, so nothing happens when that mod is absent. initialize runs once: it overwrites
 * three x-offset integers in that mod's config with fixed values, saves them when a writeSettings
 * method exists, and registers a dynamic proxy as a player offset handler. On every applyOffset
 * call the proxy reads the offset that fits the player's pose, forces the fixed values back, and
 * subtracts the offset it read from the vector's x. applyManagedOffsets re-forces the values at
 * any later time.
 */
package gg.galrivel.firstpersoncamera.firstpersonintegration;

import gg.galrivel.firstpersoncamera.Client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

public final class FirstPersonModelIntegration {
   private static final String MOD_ID = "firstperson";
   /**
    * Values are in hundredths, and getCurrentXOffset divides them by 100. Each one cancels its
    * base offset there: standing gives 0.25 + (-25 / 100.0) = 0.0, sneaking gives 0.27 - 0.27, and
    * sitting gives 0.2 - 0.2.
    */
   private static final int STANDING_X_OFFSET = -25;
   private static final int SNEAKING_X_OFFSET = -27;
   private static final int SITTING_X_OFFSET = -20;
   /**
    * Set before the reflective work starts, so a failed setup is not retried on a later call.
    */
   private static boolean initialized;
   /**
    * Keeps handler failures to one log entry, because the handler may run many times per second;
    * it is never reset.
    */
   private static boolean warnedHandlerFailure;

   private FirstPersonModelIntegration() {
   }

   /**
    * Offsets are written before the handler is registered, so the handler starts out reading the
    * managed values.
    */
   public static void initialize() {
      if (!initialized) {
         initialized = true;
         if (FabricLoader.getInstance().isModLoaded(MOD_ID)) {
            try {
               setConfiguredOffsets();
               registerOffsetHandler();
               Client.LOGGER.info("FirstPersonModel integration enabled");
            } catch (ReflectiveOperationException | RuntimeException e) {
               Client.LOGGER.warn("Unable to initialize FirstPersonModel integration", e);
            }
         }
      }
   }

   /**
    * Checks the mod again on every call and only rewrites the config; it never registers a
    * handler, so repeated calls add nothing.
    */
   public static void applyManagedOffsets() {
      if (FabricLoader.getInstance().isModLoaded(MOD_ID)) {
         try {
            setConfiguredOffsets();
         } catch (ReflectiveOperationException | RuntimeException e) {
            Client.LOGGER.warn("Unable to apply FirstPersonModel managed offsets", e);
         }
      }
   }

   /**
    * Either the static instance or its config may be null, for example before the mod has finished
    * setting up; in that case nothing is written.
    */
   private static void setConfiguredOffsets() throws ReflectiveOperationException {
      Class<?> coreClass = Class.forName("dev.tr7zw.firstperson.FirstPersonModelCore");
      Object instance = coreClass.getField("instance").get(null);
      if (instance != null) {
         Object config = coreClass.getMethod("getConfig").invoke(instance);
         if (config != null) {
            applyConfiguredOffsets(config);

            // Only a missing writeSettings is tolerated; any other reflective error reaches the
            // caller's catch.
            try {
               coreClass.getMethod("writeSettings").invoke(instance);
            } catch (NoSuchMethodException e) {
               // Saving the settings is optional
            }
         }
      }
   }

   /**
    * A Proxy lets this code implement the handler interface without compiling against it; the
    * interface is resolved by name at runtime.
    */
   private static void registerOffsetHandler() throws ReflectiveOperationException {
      Class<?> apiClass = Class.forName("dev.tr7zw.firstperson.api.FirstPersonAPI");
      Class<?> handlerClass = Class.forName("dev.tr7zw.firstperson.api.PlayerOffsetHandler");
      Object handler = Proxy.newProxyInstance(
         FirstPersonModelIntegration.class.getClassLoader(),
         new Class[]{handlerClass},
         (proxy, method, args) -> {
            // The InvocationHandler also receives the Object methods, so toString, hashCode and
            // equals are answered here by identity; they do not fall through to the exception
            // below.
            if (method.getName().equals("toString")) {
               return "FirstPersonCameraOffsetHandler";
            } else if (method.getName().equals("hashCode")) {
               return System.identityHashCode(proxy);
            } else if (method.getName().equals("equals")) {
               return proxy == args[0];
            } else if (!method.getName().equals("applyOffset")) {
               throw new UnsupportedOperationException(method.toString());
            } else {
               // Parameter positions are taken as given: the player is argument 0 and the offset
               // vector is argument 3.
               Vec3 offset = (Vec3)args[3];
               Object player = args[0];

               try {
                  // The current offset is read before the fixed values are written back. If the
                  // user changed the config since the last reset, this call subtracts the user's
                  // value once, and later calls subtract the managed value.
                  Object config = getConfig();
                  double currentXOffset = getCurrentXOffset(player, config);
                  if (config != null) {
                     applyConfiguredOffsets(config);
                  }

                  // Only x changes. With the managed standing value, 0.0 is subtracted and the
                  // vector comes back unchanged.
                  return offset.subtract(currentXOffset, 0.0, 0.0);
               } catch (ReflectiveOperationException | RuntimeException e) {
                  warnHandlerFailure(e);
                  return offset;
               }
            }
         }
      );
      // The method is looked up with an Object parameter, so the proxy is accepted regardless of
      // its interface type.
      Method register = apiClass.getMethod("registerPlayerHandler", Object.class);
      register.invoke(null, handler);
   }

   /**
    * Crouching, or holding shift, takes priority over riding, and anything that is not an Entity
    * uses the standing field. With a null config the constants are used. Example: a sneaking
    * player whose sneakXOffset is -30 gets 0.27 + (-0.30) = -0.03.
    */
   private static double getCurrentXOffset(Object player, Object config) throws ReflectiveOperationException {
      int configuredOffset = STANDING_X_OFFSET;
      double baseOffset = 0.25;
      if (player instanceof Entity entity) {
         if (entity.getPose() == Pose.CROUCHING || entity.isShiftKeyDown()) {
            configuredOffset = config == null ? SNEAKING_X_OFFSET : getInt(config, "sneakXOffset");
            baseOffset = 0.27;
         } else if (entity.isPassenger()) {
            configuredOffset = config == null ? SITTING_X_OFFSET : getInt(config, "sitXOffset");
            baseOffset = 0.2;
         } else if (config != null) {
            configuredOffset = getInt(config, "xOffset");
         }
      } else if (config != null) {
         configuredOffset = getInt(config, "xOffset");
      }

      return baseOffset + configuredOffset / 100.0;
   }

   /**
    * Public fields are set through getField, so a field that is renamed or not public throws
    * NoSuchFieldException to the caller.
    */
   private static void applyConfiguredOffsets(Object config) throws ReflectiveOperationException {
      setInt(config, "xOffset", STANDING_X_OFFSET);
      setInt(config, "sneakXOffset", SNEAKING_X_OFFSET);
      setInt(config, "sitXOffset", SITTING_X_OFFSET);
   }

   private static void setInt(Object target, String fieldName, int value) throws ReflectiveOperationException {
      Field field = target.getClass().getField(fieldName);
      field.setInt(target, value);
   }

   private static int getInt(Object target, String fieldName) throws ReflectiveOperationException {
      Field field = target.getClass().getField(fieldName);
      return field.getInt(target);
   }

   /**
    * Looks the singleton up again on each handler call and returns null when no instance exists
    * yet.
    */
   private static Object getConfig() throws ReflectiveOperationException {
      Class<?> coreClass = Class.forName("dev.tr7zw.firstperson.FirstPersonModelCore");
      Object instance = coreClass.getField("instance").get(null);
      return instance == null ? null : coreClass.getMethod("getConfig").invoke(instance);
   }

   private static void warnHandlerFailure(Throwable throwable) {
      if (!warnedHandlerFailure) {
         warnedHandlerFailure = true;
         Client.LOGGER.warn("Unable to apply FirstPersonModel managed offset", throwable);
      }
   }
}
