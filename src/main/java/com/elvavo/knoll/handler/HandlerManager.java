/*
 * A singleton that routes page messages to CommandHandler objects by command name. The constructor
 * fills the name-to-handler map once. handle(String) splits a message on commas, looks up
 * parts[0], and passes the whole array, command name included, to the handler it finds. A null
 * message, an empty array and an unknown name are each logged and dropped. Handlers get the raw
 * strings with no further parsing or type checks.
 */
package com.elvavo.knoll.handler;

import com.elvavo.knoll.internal.AdIsReadyCommand;
import com.elvavo.knoll.internal.CancelPushEventHandler;
import com.elvavo.knoll.internal.CloseMachineCommand;
import com.elvavo.knoll.internal.CommandHandler;
import com.elvavo.knoll.internal.EnterGameCommand;
import com.elvavo.knoll.internal.GetAdInfoCommand;
import com.elvavo.knoll.internal.GetGpsHandler;
import com.elvavo.knoll.internal.GoBackCommand;
import com.elvavo.knoll.internal.HardwareBackHandler;
import com.elvavo.knoll.internal.LoadAdCommand;
import com.elvavo.knoll.internal.LoginUserCommand;
import com.elvavo.knoll.internal.LogoutCommand;
import com.elvavo.knoll.internal.MediaSaver;
import com.elvavo.knoll.internal.OpenBrowserHandler;
import com.elvavo.knoll.internal.OpenMachineUrlCommand;
import com.elvavo.knoll.internal.OpenUrlCommand;
import com.elvavo.knoll.internal.PermissionCommand;
import com.elvavo.knoll.internal.PickImageCommand;
import com.elvavo.knoll.internal.QuitAppCommand;
import com.elvavo.knoll.internal.SaveShareImageHandler;
import com.elvavo.knoll.internal.SaveVideoCommand;
import com.elvavo.knoll.internal.SendPushConfigHandler;
import com.elvavo.knoll.internal.SetMaxUserIdCommand;
import com.elvavo.knoll.internal.SetOrientationCommand;
import com.elvavo.knoll.internal.SetPushNotificationsHandler;
import com.elvavo.knoll.internal.ShareAppCommand;
import com.elvavo.knoll.internal.ShowAdCommand;
import com.elvavo.knoll.internal.TrackEventCommand;
import com.elvavo.knoll.internal.VpnStateCommand;
import com.elvavo.knoll.internal.WebGlLossHandler;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches the page's {@code message://<command>,<arg>,...} calls to the command handlers,
 * keyed by command name (parts[0]).
 */
public final class HandlerManager {

    /**
     * Created eagerly when the class loads, so the map is fully built before any caller can reach
     * getInstance.
     */
    private static final HandlerManager INSTANCE = new HandlerManager();

    /**
     * Written only in the constructor and only read after that. Putting the same key twice would
     * silently replace the earlier handler.
     */
    private final Map<String, CommandHandler> handlers = new HashMap<>();

    public static HandlerManager getInstance() {
        return INSTANCE;
    }

    private HandlerManager() {
        // Page navigation and app control
        handlers.put("openUrl", new OpenUrlCommand());
        // This handler's key is produced at construction by AppUtil.transOnce from a byte array,
        // not written as a literal. A message reaches it only if parts[0] equals the string that
        // call returns.
        handlers.put(AppUtil.transOnce(new byte[]{110, 111, 100, 109, 65, 113, 110, 118, 114, 100, 113, 84, 113, 107}), new OpenBrowserHandler());
        handlers.put("machineUrlopenURL", new OpenMachineUrlCommand());
        handlers.put("closeMachine", new CloseMachineCommand());
        handlers.put("goBack", new GoBackCommand());
        handlers.put("quitApp", new QuitAppCommand());
        handlers.put("enterGame", new EnterGameCommand());
        handlers.put("setDeviceOrientation", new SetOrientationCommand());
        handlers.put("hardwareBackConsumed", new HardwareBackHandler());
        handlers.put("webGLLoss", new WebGlLossHandler());
        handlers.put("permission", new PermissionCommand());
        handlers.put("getGps", new GetGpsHandler());
        handlers.put("getVpnState", new VpnStateCommand());
        handlers.put("trackEvent", new TrackEventCommand());
        // Ads
        handlers.put("loadAd", new LoadAdCommand());
        handlers.put("showAd", new ShowAdCommand());
        handlers.put("adIsReady", new AdIsReadyCommand());
        handlers.put("getAdMaxInfo", new GetAdInfoCommand());
        handlers.put("setMaxUserId", new SetMaxUserIdCommand());
        // Push
        handlers.put("sendPushConfig", new SendPushConfigHandler());
        handlers.put("cancelPushEvent", new CancelPushEventHandler());
        handlers.put("setPushNotifications", new SetPushNotificationsHandler());
        handlers.put("loginUser", new LoginUserCommand());
        handlers.put("logout", new LogoutCommand());
        // Media and share
        handlers.put("shareApp", new ShareAppCommand());
        handlers.put("saveShareImage", new SaveShareImageHandler());
        handlers.put("saveFile", new MediaSaver());
        handlers.put("saveVideo", new SaveVideoCommand());
        handlers.put("pickImage", new PickImageCommand());
    }

    /**
     * Splits on every comma, keeping empty pieces; handlers that take a value with commas join
     * the pieces back.
     */
    public void handle(String message) {
        if (message == null) {
            LogUtil.e("HandlerManager: empty message");
            return;
        }
        // The -1 limit keeps trailing empty pieces. For example, "loadAd,0," gives
        // ["loadAd","0",""], whereas the default limit would drop the last piece and leave
        // handlers a shorter array.
        handle(message.split(",", -1));
    }

    public void handle(String[] parts) {
        // An empty message string still splits into one empty piece, so it gets past this check
        // and is logged below as an unknown command.
        if (parts == null || parts.length == 0) {
            LogUtil.e("HandlerManager: empty message");
            return;
        }
        CommandHandler handler = handlers.get(parts[0]);
        if (handler == null) {
            LogUtil.e("HandlerManager: unknown command " + parts[0]);
            return;
        }
        // The handler also receives parts[0], so its arguments begin at index 1. For example,
        // "showAd,1,0" passes ["showAd","1","0"].
        handler.handle(parts);
    }
}
