/*
 * The base for confirmed server commands: subclasses give the command name and the confirmation
 * text. run sends the command as a JSON request only when logged in, and once the reply arrives it
 * reports the server as down and no download in progress to ServerStateMonitor.
 */
package com.pelvavel;

abstract class ServerAction implements Runnable {

    /*
     * Sending asynchronous request.
     * State of server (UP/DOWN) is not checked.
     * Once the request is processed, the server state is set to DOWN.
     */
    @Override
    public void run() {
        if (JLoginPane.getInstance().isLogIn()) {
            JsonRequest.get(
                new JsonRequester<Void>() {
                    @Override
                    public void processResult(Void result) {
                        ServerStateMonitor.getInstance().setState(false, false);
                    }
                }, Void.class, getAction());
        }
    }

    public abstract String getAction();

    public abstract String getConfirmationMessage();
}
