/*
 * An annotation processor for MyAnnotation that reports an ERROR diagnostic from each of its hooks
 * and throws from init and getSupportedSourceVersion, so no compilation that loads it ends
 * normally.
 */
package com.dorritor.infrastructure.utils.processor;

import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.ToolProvider;

@SupportedAnnotationTypes("com.dorritor.infrastructure.utils.annotation.MyAnnotation")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class MyAnnotationProcessor extends AbstractProcessor {

    protected void debug(String message) {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, message);
        System.out.println(message);
    }

    protected void warn(String message) {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.WARNING, message);
        System.out.println(message);
    }

    protected void error(String message) {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, message);
        System.out.println(message);
    }

    @Override
    public void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        error("--->MyAnnotationProcessor::init");
        // The throw comes after super.init, so processingEnv is already set and the error above
        // can be printed first.
        throw new RuntimeException("--->MyAnnotationProcessor::init faiure");
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, "Processing started.");

        // The system compiler is looked up and the result is discarded; the lookup returns null on
        // a runtime that has no compiler.
        ToolProvider.getSystemJavaCompiler();
        error("--->MyAnnotationProcessor::process");
        try {
            // The exception is caught at once, so process still reports it as an ERROR, prints the
            // finishing note and returns true.
            throw new RuntimeException("--->MyAnnotationProcessor::process faiure");
        } catch (RuntimeException e) {
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, e.getMessage());
        }

        processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, "Processing finished.");
        return true;
    }


    @Override
    public SourceVersion getSupportedSourceVersion() {
        error("--->MyAnnotationProcessor::getSupportedSourceVersion");
        // It reports an ERROR and then throws instead of returning a source version.
        throw new RuntimeException("--->MyAnnotationProcessor::getSupportedSourceVersion faiure");
    }
}
