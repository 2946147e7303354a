/*
 * Gson deserializer that turns a JSON string in ISO-8601 instant form back into an Instant.
 */
package app.notification;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.time.Instant;

public final class InstantDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)  {
        String string;
        // A null element gives null; text that Instant.parse rejects throws
        // DateTimeParseException.
        return (json == null || (string = json.getAsString()) == null) ? null : Instant.parse(string);
    }
}
