package com.selnoto.emu.freends.ui.hitarea;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.bda.controller.Controller;
import com.bda.controller.IControllerService;

import java.lang.reflect.Field;
import java.util.List;

public class ControllerBinder
{

    /**
     * Tries the controller's normal init first. If that throws, on API 21+ it binds the service by
     * hand through the controller's private fields.
     */
    public static final boolean bindController(Controller controller,
            Context ctx)
    {
        try
        {
            // Attempt to init the normal way
            return controller.init();
        }
        catch (Exception ex)
        {
            // From API 21 on, binding a service needs an explicit intent, so the manual path
            // builds one with a component set.
            if (Build.VERSION.SDK_INT >= 21)
            {
                Field boundField = null;
                boolean bound = false;
                ServiceConnection connection = null;
                Class<?> cls = null;

                try
                {
                    // Collect core functionality fields
                    cls = controller.getClass();
                    boundField = cls.getDeclaredField("mIsBound");
                    boundField.setAccessible(true);
                    bound = boundField.getBoolean(controller);

                    Field connectionField = cls.getDeclaredField("mServiceConnection");
                    connectionField.setAccessible(true);
                    connection = (ServiceConnection)connectionField.get(controller);

                }
                catch (Exception reflectionError)
                {
                }

                // Nothing is done if the controller is already bound. If reflection failed,
                // connection stays null and this branch is skipped.
                if (bound == false && connection != null)
                {
                    // Attempt to manually handle service restoration

                    try
                    {

                        // Build binding intent
                        final Intent serviceIntent = new Intent(IControllerService.class.getName());

                        // Extract all services by this name
                        List<ResolveInfo> list = ctx
                                .getPackageManager().queryIntentServices(serviceIntent, 0);

                        if (list != null)
                        {

                            // Verify that we have exactly one service
                            if (list.size() != 1)
                            {
                                // An explicit component needs exactly one match, so zero or
                                // several matching services give false.
                                return false;
                            }

                            // Extract ServiceInfo
                            ServiceInfo serviceInfo = list.get(0).serviceInfo;

                            // Set our new component
                            serviceIntent.setComponent(new ComponentName(
                                    serviceInfo.packageName, serviceInfo.name));

                            // Finally startService on the intent
                            ctx.startService(serviceIntent);

                            // A refused bind leaves mIsBound false; after a bind, mIsBound is
                            // set to true so the controller treats itself as bound.
                            if (!ctx.bindService(serviceIntent,
                                    connection, Context.BIND_AUTO_CREATE))
                                return false;

                            // Update mIsBound value as true
                            boundField.setBoolean(controller, true);
                            return true;

                        }
                        return false;
                    }
                    catch (Exception bindError)
                    {
                    }

                }
            }

            // Reached on any failure and on API levels below 21.
            return false;
        }
    }

}
