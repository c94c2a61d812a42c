package signin;

/**
 * Events of the sign-in socket, posted on EventBus.
 */
public final class PushEvent {

    /**
     * A message pushed to this device, as its JSON text: {"extral":{"action":"/push/content"|"/push/video","actionData":"..."}}.
     */
    public static class PushData {
        /**
         * The raw text as the socket received it; nothing here checks that it is JSON or has that
         * shape.
         */
        public String json;

        public PushData(String json) {
            this.json = json;
        }
    }
}
