/*
 * Talks to the domain rank endpoints with gzip-compressed Java serialization. retrieveSettings
 * reads a GenerationSettings object, and retrieveRanks writes a request and reads a
 * DomainRanksResponse for a given generation. Every endpoint path embeds the protocol version
 * given at construction. Responses are read through a stream whose resolveClass admits only the
 * server API package, a fixed set of java.lang types, and arrays of these or of primitives.
 */
package com.obdera.di.pr.client.impl;

import com.obdera.pr.server.api.domainrank.DomainRanksRequest;
import com.obdera.pr.server.api.domainrank.DomainRanksResponse;
import com.obdera.pr.server.api.domainrank.GenerationSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class DomainRankService {
    private static final String GENERATION_PARAMETER_NAME = "generation";

    /**
     * This is the server API package name including the trailing dot, e.g.
     * "com.obdera.pr.server.api.domainrank.". Any class in it may be deserialized.
     */
    private static final String API_PACKAGE_PREFIX =
            GenerationSettings.class.getName().substring(0, GenerationSettings.class.getName().lastIndexOf('.') + 1);

    private final ConnectionManager connectionManager;
    private final String protocolVersion;

    DomainRankService(ConnectionManager connectionManager, String protocolVersion) {
        this.connectionManager = Objects.requireNonNull(connectionManager);
        this.protocolVersion = Objects.requireNonNull(protocolVersion);
    }

    public GenerationSettings retrieveSettings() throws IOException {
        HttpURLConnection connection = connectionManager.getConnection(getSettingsEndpoint());
        connection.connect();
        // The body is gzip-wrapped serialized data; an IOException while opening or reading it is
        // handed to ResponseErrorHandler together with the connection.
        try (ObjectInputStream in = openObjectStream(new GZIPInputStream(connection.getInputStream()))) {
            return (GenerationSettings) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } catch (IOException e) {
            ResponseErrorHandler.handle(e, connection);
            throw new AssertionError(); //will not be thrown
        }
    }

    public DomainRanksResponse retrieveRanks(DomainRanksRequest request, int generation) throws IOException {
        HttpURLConnection connection = connectionManager.getConnection(getSearchEndpoint(generation));
        // Output must be enabled before connect for the request body to be sent.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.connect();

        // Closing the object stream writes the gzip trailer and closes the request body, which
        // must happen before the response is read.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(connection.getOutputStream()))) {
            out.writeObject(request);
        } catch (IOException e) {
            ResponseErrorHandler.handle(e, connection);
        }

        try (ObjectInputStream in = openObjectStream(new GZIPInputStream(connection.getInputStream()))) {
            return (DomainRanksResponse) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } catch (IOException e) {
            ResponseErrorHandler.handle(e, connection);
            throw new AssertionError(); //will not be thrown
        }
    }

    /**
     * resolveClass runs for every class descriptor in the stream, superclasses included, so each
     * one must pass isPermittedClass or reading stops with InvalidClassException.
     */
    private static ObjectInputStream openObjectStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isPermittedClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in server response");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Takes a binary class name or an array descriptor. Leading '[' marks are stripped: '[B'
     * leaves 'B', a single primitive code, and is accepted. '[[Ljava.lang.String;' leaves
     * 'Ljava.lang.String;', which is unwrapped to 'java.lang.String' and checked like a plain
     * name. Any other array form is rejected.
     */
    private static boolean isPermittedClass(String className) {
        String name = className;
        if (name.startsWith("[")) {
            while (name.startsWith("[")) {
                name = name.substring(1);
            }
            if (name.length() == 1) {
                return true;
            }
            if (name.startsWith("L") && name.endsWith(";")) {
                name = name.substring(1, name.length() - 1);
            } else {
                return false;
            }
        }
        if (name.startsWith(API_PACKAGE_PREFIX)) {
            return true;
        }
        // Number and Enum are listed because they arrive as superclass descriptors of the boxed
        // types and of enums.
        switch (name) {
            case "java.lang.String":
            case "java.lang.Number":
            case "java.lang.Enum":
            case "java.lang.Boolean":
            case "java.lang.Character":
            case "java.lang.Byte":
            case "java.lang.Short":
            case "java.lang.Integer":
            case "java.lang.Long":
            case "java.lang.Float":
            case "java.lang.Double":
                return true;
            default:
                return false;
        }
    }

    private String getSettingsEndpoint() {
        return "dr/" + protocolVersion + "/settings";
    }

    /**
     * For generation 7 this gives 'dr/<protocolVersion>/find?generation=7', which
     * ConnectionManager resolves against the server address.
     */
    private String getSearchEndpoint(int generation) {
        return "dr/" + protocolVersion + "/find?" + GENERATION_PARAMETER_NAME + "=" + generation;
    }
}
