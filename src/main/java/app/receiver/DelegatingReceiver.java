package app.receiver;

import android.content.Context;
import android.content.Intent;

import app.broadcast.ReceiverBase;

class DelegatingReceiver extends ReceiverBase
{

    DelegatingReceiver(ReceiverHost owner)
    {
        this.owner = owner;
    }

    /**
     * Intents that arrive while the owner is paused are dropped, not queued for later.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Hand the intent to the owner unless it is paused
        if (!owner.paused)
            ReceiverHost.dispatch(owner, intent);
    }

    final ReceiverHost owner;
}
