/*
 * Stand-in for the deferred-binding generator of atmosphere-gwt-client 1.1.0.RC5 (same name), which calls
 * a SerializableTypeOracleBuilder constructor that GWT 2.12 no longer has. It comes before that jar on
 * the GWT compile classpath and is left out of the war. For an AtmosphereGWTSerializer subclass it writes
 * the implementation over a GWT RPC type serializer of the @SerialTypes classes.
 */
package org.atmosphere.gwt.rebind;

import java.io.PrintWriter;

import org.atmosphere.gwt.client.SerialTypes;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.IncrementalGenerator;
import com.google.gwt.core.ext.RebindMode;
import com.google.gwt.core.ext.RebindResult;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.google.gwt.user.rebind.rpc.SerializableTypeOracle;
import com.google.gwt.user.rebind.rpc.SerializableTypeOracleBuilder;
import com.google.gwt.user.rebind.rpc.TypeSerializerCreator;

public class SerializerGenerator extends IncrementalGenerator {

    @Override
    public long getVersionId() {
        return 1L;
    }

    @Override
    public RebindResult generateIncrementally(TreeLogger logger, GeneratorContext context, String typeName)
            throws UnableToCompleteException {
        JClassType type = context.getTypeOracle().findType(typeName);
        String packageName = type.getPackage().getName();
        String className = type.getSimpleSourceName() + "Impl";
        PrintWriter printWriter = context.tryCreate(logger, packageName, className);
        if (printWriter != null) {
            SerialTypes serialTypes = type.getAnnotation(SerialTypes.class);
            if (serialTypes == null) {
                logger.log(TreeLogger.ERROR, "No @SerialTypes on " + typeName);
                throw new UnableToCompleteException();
            }
            SerializableTypeOracleBuilder builder = new SerializableTypeOracleBuilder(logger, context);
            for (Class<?> serialType : serialTypes.value()) {
                builder.addRootType(logger, context.getTypeOracle().findType(serialType.getCanonicalName()));
            }
            SerializableTypeOracle types = builder.build(logger);
            String typeSerializer = new TypeSerializerCreator(logger, types, types, context,
                    packageName + "." + className + "_TypeSerializer", className + "_TypeSerializer").realize(logger);

            ClassSourceFileComposerFactory composer = new ClassSourceFileComposerFactory(packageName, className);
            composer.setSuperclass(typeName);
            composer.addImport("org.atmosphere.gwt.shared.SerialMode");
            composer.addImport("com.google.gwt.user.client.rpc.SerializationException");
            SourceWriter writer = composer.createSourceWriter(context, printWriter);
            writer.println("private final com.google.gwt.user.client.rpc.impl.Serializer serializer = new " + typeSerializer + "();");
            writer.println("protected com.google.gwt.user.client.rpc.impl.Serializer getRPCSerializer() { return serializer; }");
            writer.println("public SerialMode getMode() { return SerialMode." + serialTypes.mode() + "; }");
            writer.println("public SerialMode getPushMode() { return SerialMode." + serialTypes.pushMode() + "; }");
            writer.println("public Object deserialize(String message) throws SerializationException { return deserialize" + serialTypes.mode() + "(message); }");
            writer.println("public String serialize(Object message) throws SerializationException { return serialize" + serialTypes.pushMode() + "(message); }");
            writer.commit(logger);
        }
        return new RebindResult(RebindMode.USE_ALL_NEW_WITH_NO_CACHING, packageName + "." + className);
    }
}
