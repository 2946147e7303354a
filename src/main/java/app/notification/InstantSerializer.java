/*
 * Gson serializer that writes an Instant as a JSON string in the form InstantDeserializer reads.
 */
package app.notification;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.Instant;

public final class InstantSerializer implements JsonSerializer{
    @Override
    public final JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        var instant = (Instant) src;
        // Instant.toString writes UTC ISO-8601 text, which Instant.parse turns back into the same
        // instant; a non-Instant src fails the cast.
        return new JsonPrimitive(instant.toString());
    }
}
