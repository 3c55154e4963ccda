/*
 * Bootstraps and tears down the login plugin. onEnable runs a fixed chain: write and validate
 * config.yml, load messages, connect the database, then build the AuthManager on top of it. The
 * listener and command executors come next, since both need that AuthManager. A failure at any
 * step disables the plugin and returns, so later fields stay null. The shared managers are exposed
 * through getters, and thin message, sound and security-log helpers delegate to MessageManager,
 * the player API or the plugin logger.
 */
package com.renbevel.securelogin;

import com.renbevel.securelogin.auth.AuthManager;
import com.renbevel.securelogin.commands.AdminCommands;
import com.renbevel.securelogin.commands.AuthCommands;
import com.renbevel.securelogin.database.DatabaseManager;
import com.renbevel.securelogin.listeners.AuthListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bstats.bukkit.Metrics;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class SecureLogin extends JavaPlugin {

    /**
     * These four fields are null until onEnable reaches their step, and they stay null if enabling
     * stops earlier, so the getters can return null after a failed start.
     */
    private DatabaseManager databaseManager;
    private AuthManager authManager;
    private MessageManager messageManager;
    private AuthListener authListener;

    @Override
    public void onEnable() {
        getLogger().info("╔═══════════════════════════════════════════════════════════╗");
        getLogger().info("║                                                           ║");
        getLogger().info("║                     SecureLogin v" + getPluginMeta().getVersion() + "                   ║");
        getLogger().info("║                  Iniciando sistema de...                ║");
        getLogger().info("║                     autenticación segura                  ║");
        getLogger().info("║                                                           ║");
        getLogger().info("╚═══════════════════════════════════════════════════════════╝");
        
        // Guardar configuración por defecto
        saveDefaultConfig();
        
        // Validar configuración
        if (!validateConfig()) {
            getLogger().severe("╔═══════════════════════════════════════════════════════════╗");
            getLogger().severe("║                    ERROR CRÍTICO                           ║");
            getLogger().severe("║                                                           ║");
            getLogger().severe("║  La configuración tiene errores graves. El plugin no      ║");
            getLogger().severe("║  puede iniciar. Por favor, revisa el archivo config.yml    ║");
            getLogger().severe("║  y corrige los problemas antes de reiniciar el servidor.  ║");
            getLogger().severe("║                                                           ║");
            getLogger().severe("╚═══════════════════════════════════════════════════════════╝");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Inicializar MessageManager
        getLogger().info("Cargando sistema de mensajes...");
        // Messages load before the database so the manager exists before any later component is
        // built.
        messageManager = new MessageManager(this);
        try {
            messageManager.load();
            getLogger().info("✓ Sistema de mensajes cargado correctamente");
        } catch (Exception e) {
            getLogger().severe("✗ Error al cargar mensajes: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Inicializar DatabaseManager
        getLogger().info("Iniciando conexión con base de datos...");
        // Any SQLException from initialize lands in the boxed error below and disables the plugin;
        // other exception types are not caught here.
        databaseManager = new DatabaseManager(this);
        try {
            databaseManager.initialize();
            String dbType = databaseManager.getDatabaseType().toString();
            getLogger().info("✓ Base de datos " + dbType + " conectada correctamente");
            
            // Log adicional para MySQL
            if (databaseManager.getDatabaseType() == DatabaseManager.DatabaseType.MYSQL) {
                getLogger().info("  - Pool de conexiones HikariCP activado");
                getLogger().info("  - Modo de alta disponibilidad habilitado");
            }
        } catch (SQLException e) {
            getLogger().severe("╔═══════════════════════════════════════════════════════════╗");
            getLogger().severe("║               ERROR DE BASE DE DATOS                     ║");
            getLogger().severe("║                                                           ║");
            getLogger().severe("║  No se pudo conectar con la base de datos:               ║");
            getLogger().severe("║  " + e.getMessage() + "               ║");
            getLogger().severe("║                                                           ║");
            getLogger().severe("║  Soluciones posibles:                                     ║");
            getLogger().severe("║  1. Verifica que el servidor de base de datos esté       ║");
            getLogger().severe("║     funcionando y accesible                               ║");
            getLogger().severe("║  2. Revisa las credenciales en config.yml                ║");
            getLogger().severe("║  3. Verifica que la base de datos exista                 ║");
            getLogger().severe("║  4. Considera usar SQLite si tienes problemas             ║");
            getLogger().severe("║                                                           ║");
            getLogger().severe("╚═══════════════════════════════════════════════════════════╝");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Inicializar AuthManager
        getLogger().info("Iniciando gestor de autenticación...");
        // AuthManager needs the already-initialized database manager, which is why this step comes
        // after the connection succeeds; its cleanup task is started right away.
        authManager = new AuthManager(this, databaseManager);
        authManager.startCleanupTask();
        getLogger().info("✓ Gestor de autenticación inicializado");
        
        // Registrar listeners
        getLogger().info("Registrando listeners y comandos...");
        // The listener is registered only after authManager exists, because it is built around
        // that instance.
        authListener = new AuthListener(this, authManager);
        getServer().getPluginManager().registerEvents(authListener, this);
        
        // Registrar comandos de usuario
        AuthCommands authCommands = new AuthCommands(this, authManager);
        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // each executor is attached only if its command exists.
        if (getCommand("register") != null) {
            getCommand("register").setExecutor(authCommands);
        }
        if (getCommand("login") != null) {
            getCommand("login").setExecutor(authCommands);
        }
        if (getCommand("changepassword") != null) {
            getCommand("changepassword").setExecutor(authCommands);
        }
        if (getCommand("unregister") != null) {
            getCommand("unregister").setExecutor(authCommands);
        }
        if (getCommand("captcha") != null) {
            getCommand("captcha").setExecutor(authCommands);
        }
        
        // Registrar comandos de administración
        AdminCommands adminCommands = new AdminCommands(this, authManager, databaseManager);
        if (getCommand("sl") != null) {
            getCommand("sl").setExecutor(adminCommands);
            // The same object serves as the tab completer for the admin command.
            getCommand("sl").setTabCompleter(adminCommands);
        }
        getLogger().info("✓ Comandos y listeners registrados");
        
        // Inicializar bStats metrics (ID del plugin: 31654)
        new Metrics(this, 31654);
        getLogger().info("✓ bStats metrics inicializado");
        
        // Mostrar mensaje de inicio
        displayStartupMessage();
    }
    
    /**
     * The null checks cover a start that was aborted before these managers were created. The
     * shutdown banner only reads the plugin version, so it can print in that case too.
     */
    @Override
    public void onDisable() {
        // Mostrar mensaje de apagado
        displayShutdownMessage();
        
        // Limpiar sesiones autenticadas
        if (authManager != null) {
            // Authenticated sessions are cleared before the database is closed.
            authManager.clearAuthenticated();
        }
        
        // Cerrar conexión a base de datos
        if (databaseManager != null) {
            databaseManager.close();
        }
    }

    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public AuthManager getAuthManager() { return authManager; }
    public MessageManager getMessageManager() { return messageManager; }
    public AuthListener getAuthListener() { return authListener; }

    /**
     * The config is reloaded first and messages second, but validateConfig is not run again, so
     * values edited after startup are not range-checked.
     */
    public void reloadPluginConfig() {
        reloadConfig(); 
        messageManager.reload(); 
    }

    public Component message(String key) {
        // Uses an empty placeholder map, so the message is returned with no substitutions.
        return messageManager.message(key, Map.of()); 
    }

    public Component rawMessage(String key) {
        return messageManager.rawMessage(key); 
    }

    public void sendMessage(CommandSender sender, String key) {
        messageManager.send(sender, key); 
    }

    public void sendMessage(CommandSender sender, String key, Map<String, String> placeholders) {
        messageManager.send(sender, key, placeholders); 
    }

    /**
     * Plays at the player's own location, so only that player hears it at full volume, with volume
     * and pitch both fixed at 1.0.
     */
    public void playSound(Player player, Sound sound) {
        player.playSound(player.getLocation(), sound, 1.0f, 1.0f); 
    }

    public void playSound(Player player, Sound sound, float pitch) {
        player.playSound(player.getLocation(), sound, 1.0f, pitch); 
    }

    /**
     * Console and other non-player senders are skipped silently.
     */
    public void playSoundIfPlayer(CommandSender sender, Sound sound) {
        if (sender instanceof Player p) {
            p.playSound(p.getLocation(), sound, 1.0f, 1.0f);
        }
    }
    
    /**
     * Called only at the end of onEnable, after the database is connected, because it reads the
     * database type.
     */
    private void displayStartupMessage() {
        String blue = "§9";
        String lightBlue = "§b";
        String gray = "§7";
        String line = gray + "-----------------------------------------------------";
        
        getServer().getConsoleSender().sendMessage(line);
        getServer().getConsoleSender().sendMessage(blue + " SECURELOGIN " + gray + "» " + lightBlue + "Plugin Habilitado");
        getServer().getConsoleSender().sendMessage(gray + " Versión: " + lightBlue + getPluginMeta().getVersion());
        getServer().getConsoleSender().sendMessage(gray + " Autor: " + lightBlue + "Northwind Labs");
        String dbType = databaseManager.getDatabaseType().toString();
        getServer().getConsoleSender().sendMessage(gray + " Sistema de Datos: " + lightBlue + dbType);
        getServer().getConsoleSender().sendMessage(gray + " Validación: §a[OK] Sin errores detectados.");
        getServer().getConsoleSender().sendMessage(gray + " Seguridad: " + lightBlue + "ACTIVA");
        getServer().getConsoleSender().sendMessage(gray + " Protección: " + lightBlue + "HABILITADA");
        getServer().getConsoleSender().sendMessage(gray + " Estado: " + lightBlue + "PROTEGIENDO SERVIDOR");
        getServer().getConsoleSender().sendMessage(line);
    }

    /**
     * Returns false only for an unknown database type or missing MySQL fields. The bcrypt cost,
     * minimum length and spawn values are corrected in place without failing validation.
     */
    private boolean validateConfig() {
        boolean isValid = true;
        
        // Validar tipo de base de datos
        String dbType = getConfig().getString("database.type", "SQLITE").toUpperCase();
        if (!dbType.equals("SQLITE") && !dbType.equals("MYSQL")) {
            getLogger().warning("Tipo de base de datos no válido: " + dbType + ". Usando SQLITE por defecto.");
            // The replacement SQLITE is stored, but isValid is still set to false, so this start
            // disables the plugin and the corrected file takes effect on the next start.
            getConfig().set("database.type", "SQLITE");
            isValid = false;
        }
        
        // Validar configuración de MySQL si está seleccionado
        if (dbType.equals("MYSQL")) {
            String host = getConfig().getString("database.mysql.host");
            String database = getConfig().getString("database.mysql.database");
            String username = getConfig().getString("database.mysql.username");
            
            if (host == null || host.trim().isEmpty()) {
                getLogger().severe("El host de MySQL no está configurado.");
                isValid = false;
            }
            if (database == null || database.trim().isEmpty()) {
                getLogger().severe("El nombre de la base de datos MySQL no está configurado.");
                isValid = false;
            }
            if (username == null || username.trim().isEmpty()) {
                getLogger().severe("El usuario de MySQL no está configurado.");
                isValid = false;
            }
        }
        
        // Validar coste bcrypt
        int bcryptCost = getConfig().getInt("password-validation.bcrypt-cost", 12);
        // Out-of-range costs are reset to 12; for example, 3 and 31 both become 12, while 4 and 30
        // are kept.
        if (bcryptCost < 4 || bcryptCost > 30) {
            getLogger().warning("El coste bcrypt debe estar entre 4 y 30. Ajustando a 12.");
            getConfig().set("password-validation.bcrypt-cost", 12);
        }
        
        // Validar longitud mínima de contraseña
        int passwordMinLength = getConfig().getInt("password-validation.password-min-length", 6);
        // Only a lower bound is enforced: 3 becomes 6, and any value of 4 or more is kept as is.
        if (passwordMinLength < 4) {
            getLogger().warning("La longitud mínima de contraseña debe ser al menos 4. Ajustando a 6.");
            getConfig().set("password-validation.password-min-length", 6);
        }
        
        // Validar configuración de spawn
        if (getConfig().getBoolean("spawn.enabled", false)) {
            String world = getConfig().getString("spawn.world");
            if (world == null || world.trim().isEmpty()) {
                getLogger().warning("Spawn está habilitado pero no se especificó el mundo. Deshabilitando spawn.");
                getConfig().set("spawn.enabled", false);
            }
        }
        
        // Guardar configuración corregida
        saveConfig();
        return isValid;
    }
    
    /**
     * Does not touch databaseManager, so it can run even when enabling failed before the
     * connection was made.
     */
    private void displayShutdownMessage() {
        String blue = "§9";
        String lightBlue = "§b";
        String gray = "§7";
        String line = gray + "-----------------------------------------------------";
        
        getServer().getConsoleSender().sendMessage(line);
        getServer().getConsoleSender().sendMessage(blue + " SECURELOGIN " + gray + "» " + lightBlue + "Plugin Desactivado");
        getServer().getConsoleSender().sendMessage(gray + " Versión: " + lightBlue + getPluginMeta().getVersion());
        getServer().getConsoleSender().sendMessage(gray + " Estado: " + lightBlue + "APAGANDO SERVICIOS");
        getServer().getConsoleSender().sendMessage(gray + " Base de Datos: " + lightBlue + "DESCONECTADA");
        getServer().getConsoleSender().sendMessage(gray + " Seguridad: " + lightBlue + "INACTIVA");
        getServer().getConsoleSender().sendMessage(gray + " Estado Final: " + lightBlue + "SERVIDOR DESPROTEGIDO");
        getServer().getConsoleSender().sendMessage(gray + " Gracias por usar SecureLogin.");
        getServer().getConsoleSender().sendMessage(line);
    }

    /**
     * The console warning is always written; only the file copy depends on settings.log-to-file,
     * which defaults to true when the key is absent.
     */
    public void securityLog(String message) {
        getLogger().warning("[SECURITY] " + message);
        if (!getConfig().getBoolean("settings.log-to-file", true)) {
            return;
        }

        File logFile = new File(getDataFolder(), "logs.txt");
        // Instant.toString gives an ISO-8601 UTC timestamp, and the platform line separator ends
        // each entry.
        String line = "[" + Instant.now() + "] [SECURITY] " + message + System.lineSeparator();
        try {
            // CREATE with APPEND creates logs.txt if it is missing and otherwise adds to its end,
            // so earlier entries are kept.
            Files.writeString(logFile.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            // A write failure is only logged, so the caller never sees the exception and the
            // console warning has already been printed.
            getLogger().warning("No se pudo escribir logs.txt: " + exception.getMessage());
        }
    }
}
