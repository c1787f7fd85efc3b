package net.norterio.jaltalix.mixin.iris;

import jaltalix.CsmShaderInjector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Iris shader-injection compatibility layer.
 *
 * Intercepts the link() call inside Iris' ShaderCreator.create and patches the
 * vertex and fragment sources of the entity shaders (entities_cutout,
 * entities_solid, entities_translucent) with the CSM branch.
 */
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ShaderCreator")
public abstract class ShaderCreatorMixin {

	@ModifyArgs(method = "create", at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/pipeline/programs/ShaderCreator;link(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/mojang/blaze3d/vertex/VertexFormat;Z)Lnet/irisshaders/iris/pipeline/programs/PartialShader;"), remap = false)
	private static void jaltalix$injectCsmBranch(Args args) {
		// Argument 0 is the shader name, 1 the vertex source, 5 the fragment source
		String shaderName = args.get(0);
		String vertexSource = args.get(1);
		String fragmentSource = args.get(5);

		if (shaderName == null || fragmentSource == null) {
			return;
		}

		// Only target the entity shaders
		if (!isTargetEntityShader(shaderName)) {
			return;
		}

		// Inject vertex shader first
		String injectedVertex = null;
		boolean usesModelPos = false;
		if (vertexSource != null) {
			injectedVertex = CsmShaderInjector.injectVertexShader(vertexSource);
			usesModelPos = injectedVertex != null && injectedVertex.contains("csmModelPos");
		}

		// Inject fragment shader
		String injectedFragment = CsmShaderInjector.injectFragmentShader(fragmentSource, usesModelPos);
		if (injectedFragment == null) {
			System.out.println("[JaltaLix] Skipped CSM injection for " + shaderName + " (prerequisites not met)");
			return;
		}

		// Replace both sources at their argument indices
		args.set(5, injectedFragment);
		if (injectedVertex != null) {
			args.set(1, injectedVertex);
		}

		System.out.println("[JaltaLix] Injected CSM branch into " + shaderName
			+ (injectedVertex != null ? " (frag+vert)" : " (frag only)")
			+ (usesModelPos ? " +modelPos" : ""));
	}

	// Only the three entity shaders are patched.
	private static boolean isTargetEntityShader(String name) {
		return "entities_cutout".equals(name)
			|| "entities_solid".equals(name)
			|| "entities_translucent".equals(name);
	}
}
