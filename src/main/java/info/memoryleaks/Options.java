/*
 * Defines three custom protobuf options on fields (one string, two booleans) as extensions of
 * FieldOptions, and builds the file descriptor that describes them when the class loads. The
 * static block builds a FileDescriptor from the serialized data, with descriptor.proto as its
 * dependency, and captures the result through the assigner callback. It then binds each extension
 * object to the file's extensions by position. Callers add the extensions to an ExtensionRegistry
 * before parsing, so that option values set on fields are read as typed values.
 */
package info.memoryleaks;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;

public final class Options {
    private Options() {}
    public static final int SERVERJTYPE_FIELD_NUMBER = 50100;
    /**
     * Starts unbound and is tied to extension index 0 in the static block; the null default
     * instance fits a scalar String extension.
     */
    public static final GeneratedMessage.GeneratedExtension<
            DescriptorProtos.FieldOptions, String> serverJType =
            GeneratedMessage.newFileScopedGeneratedExtension(
                    String.class,
                    null);
    public static final int PK_FIELD_NUMBER = 50101;
    public static final GeneratedMessage.GeneratedExtension<
            DescriptorProtos.FieldOptions, Boolean> pk =
            GeneratedMessage.newFileScopedGeneratedExtension(
                    Boolean.class,
                    null);
    public static final int AUTOGEN_FIELD_NUMBER = 501002;
    public static final GeneratedMessage.GeneratedExtension<
            DescriptorProtos.FieldOptions, Boolean> autogen =
            GeneratedMessage.newFileScopedGeneratedExtension(
                    Boolean.class,
                    null);

    /**
     * All three extensions must be registered before parsing options that use them, or those
     * values stay unrecognized.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registry.add(serverJType);
        registry.add(pk);
        registry.add(autogen);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
    /**
     * Not final because it is assigned from inside the assigner callback while the file is being
     * built.
     */
    private static Descriptors.FileDescriptor descriptor;
    static {
        String[] descriptorData = {
                "\n\roptions.proto\022\005Model\032 google/protobuf" +
                        "/descriptor.proto:4\n\013serverJType\022\035.googl" +
                        "e.protobuf.FieldOptions\030\264\207\003 \001(\t:+\n\002pk\022\035" +
                        ".google.protobuf.FieldOptions\030\265\207\003 \001(\010:0\n" +
                        "\007autogen\022\035.google.protobuf.FieldOptions\030" +
                        "\212\312\036 \001(\010B\022\n\020info.memoryleaks",
        };
        // Returning null tells the builder that no extension registry is needed to re-parse the
        // descriptor data.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };
        // descriptor.proto's descriptor is passed as the dependency because all three extensions
        // extend FieldOptions, which is declared there.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                                DescriptorProtos.getDescriptor(),
                        }, assigner);
        // These calls must come after the build, because descriptor is set only during it. Indices
        // 0, 1 and 2 must follow the order in which the extensions appear in the descriptor data,
        // or an extension would be bound to the wrong field.
        serverJType.internalInit(descriptor.getExtensions().get(0));
        pk.internalInit(descriptor.getExtensions().get(1));
        autogen.internalInit(descriptor.getExtensions().get(2));
        DescriptorProtos.getDescriptor();
    }
}
