/*
 * Starts PushService when an alarm broadcast arrives, passing along a numeric type taken from the
 * broadcast's action string.
 */
package com.JalroNex.speedDiabloLOL;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 *  AlarmManager定时的广播接收者
 *  当收到AlarmManager定时发送的广播时即启动PushService
 * @see PushService
 */
public class AlarmReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

    	  if(intent!=null && intent.getAction()!=null)
    	  {
    	      Intent i = new Intent(context, PushService.class);
    	      Log.e("PushService", "type:"+intent.getIntExtra("type", 0)+",action:"+intent.getAction());
    	      
    	      // An action such as "X_3" splits into two parts and gives type 3. Any other part
    	      // count starts nothing, and a non-numeric second part makes parseInt throw.
    	      String[] values=intent.getAction().split("_");
    	      if(values.length==2)
    	      {
    	    	  i.putExtra("type", Integer.parseInt(values[1]));
    	    	  context.startService(i);
    	      }
    	  }
      	Log.e("PushService", "onReceive");
      }

}
