/*
 * Writes per-draw-call material uniforms and binds their textures before a draw. When no shader
 * pack is active, it also passes the mesh's model-view matrix to the mesh's rain status update.
 * Both methods override hooks of FullPipelineRenderer, which decides when they run. Each uniform
 * is written only when its location from CsmUniforms is non-negative. glUniform calls act on the
 * currently bound program, so that program must be in use when resetMaterialUniforms runs.
 */
package jaltalix;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * Binds per-material uniforms and textures for a draw call and, without a
 * shader pack, updates the rain status each frame.
 */
public final class ShaderUniformBinder extends FullPipelineRenderer {
   /**
    * Holds the uniform locations read below; a negative location marks a uniform that is skipped.
    */
   private final CsmUniforms uniforms = new CsmUniforms();

   public ShaderUniformBinder(SkinMeshRenderer mesh, UniformBufferManager uniformBuffers, ShaderApi shaderApi) {
      super(mesh, uniformBuffers, shaderApi);
   }

   @Override
   protected final void onPrepareMatrices(float yaw, Matrix4f pose) {
      // The matrix is built with computeModelMatrix from the pose, the yaw, and the mesh's own
      // scale and model matrix. With a shader pack active, the rain status is not updated here.
      if (!this.shaderApi.isShaderActive()) {
         Matrix4f mv = computeModelMatrix(pose, yaw, this.mesh.getModelScale(), this.mesh.getModelMatrix());
         this.mesh.updateRainStatus(mv);
      }
   }

   @Override
   protected final void resetMaterialUniforms(DrawCall dc) {
      // Everything hinges on the PBR mode uniform: if its location is negative, no material
      // uniform or texture is set at all. With PBR off, only the mode value 0 is written, and the
      // other material uniforms keep whatever values the program last held.
      if (this.uniforms.getPbrModeLocation() >= 0) {
         GL20.glUniform1i(this.uniforms.getPbrModeLocation(), dc.pbrEnabled ? 1 : 0);
         if (dc.pbrEnabled && this.uniforms.getFaceModeLocation() >= 0) {
            // Face mode is written as 2 whenever PBR is on; with PBR off it is left as it was.
            GL20.glUniform1i(this.uniforms.getFaceModeLocation(), 2);
         }

         if (dc.pbrEnabled) {
            if (this.uniforms.getRoughnessLocation() >= 0) {
               GL20.glUniform1f(this.uniforms.getRoughnessLocation(), dc.roughness);
            }

            if (this.uniforms.getMetalnessLocation() >= 0) {
               GL20.glUniform1f(this.uniforms.getMetalnessLocation(), dc.metalness);
            }

            if (this.uniforms.getOcclusionLocation() >= 0) {
               GL20.glUniform1f(this.uniforms.getOcclusionLocation(), dc.occlusion);
            }

            if (this.uniforms.getNormalScaleLocation() >= 0) {
               GL20.glUniform1f(this.uniforms.getNormalScaleLocation(), dc.normalScale);
            }

            if (this.uniforms.getNormalBC5Location() >= 0) {
               GL20.glUniform1i(this.uniforms.getNormalBC5Location(), dc.normalBC5 ? 1 : 0);
            }

            if (this.uniforms.getNormalSubBC5Location() >= 0) {
               GL20.glUniform1i(this.uniforms.getNormalSubBC5Location(), dc.normalSubBC5 ? 1 : 0);
            }

            if (this.uniforms.getOrmSwizzleLocation() >= 0) {
               // The three swizzle components are sent together as one ivec3 built from the draw
               // call's X, Y and Z fields.
               GL20.glUniform3i(this.uniforms.getOrmSwizzleLocation(), dc.ormSwizzleX, dc.ormSwizzleY, dc.ormSwizzleZ);
            }

            // Each map uses a fixed texture unit: normal 10, ORM 11, sub-normal 12, metalness 13
            // and emissive 16. The sampler is pointed at its unit and the texture is bound there.
            // A texture id of 0 skips both steps, so the sampler keeps its previous unit.
            if (this.uniforms.getNormalMapLocation() >= 0 && dc.normalMapTexture != 0) {
               GL20.glUniform1i(this.uniforms.getNormalMapLocation(), 10);
               GL13.glActiveTexture(GL13.GL_TEXTURE10);
               GL11.glBindTexture(GL11.GL_TEXTURE_2D, dc.normalMapTexture);
            }

            if (this.uniforms.getOrmMapLocation() >= 0 && dc.ormMapTexture != 0) {
               GL20.glUniform1i(this.uniforms.getOrmMapLocation(), 11);
               GL13.glActiveTexture(GL13.GL_TEXTURE11);
               GL11.glBindTexture(GL11.GL_TEXTURE_2D, dc.ormMapTexture);
            }

            if (this.uniforms.getNormalSubMapLocation() >= 0 && dc.normalSubMapTexture != 0) {
               GL20.glUniform1i(this.uniforms.getNormalSubMapLocation(), 12);
               GL13.glActiveTexture(GL13.GL_TEXTURE12);
               GL11.glBindTexture(GL11.GL_TEXTURE_2D, dc.normalSubMapTexture);
            }

            if (this.uniforms.getNormalSubScaleLocation() >= 0) {
               GL20.glUniform1f(this.uniforms.getNormalSubScaleLocation(), dc.normalSubScale);
            }

            if (this.uniforms.getNormalSubLoopNumLocation() >= 0) {
               GL20.glUniform1f(this.uniforms.getNormalSubLoopNumLocation(), dc.normalSubLoopNum);
            }

            if (this.uniforms.getSmoothnessLocation() >= 0) {
               GL20.glUniform1f(this.uniforms.getSmoothnessLocation(), dc.smoothness);
            }

            if (this.uniforms.getSmoothnessMapTypeLocation() >= 0) {
               GL20.glUniform1i(this.uniforms.getSmoothnessMapTypeLocation(), dc.smoothnessMapType);
            }

            if (this.uniforms.getOrmLoopNumLocation() >= 0) {
               GL20.glUniform1f(this.uniforms.getOrmLoopNumLocation(), dc.ormLoopNum);
            }

            if (this.uniforms.getMetalnessMapLocation() >= 0 && dc.metalnessMapTexture != 0) {
               GL20.glUniform1i(this.uniforms.getMetalnessMapLocation(), 13);
               GL13.glActiveTexture(GL13.GL_TEXTURE13);
               GL11.glBindTexture(GL11.GL_TEXTURE_2D, dc.metalnessMapTexture);
            }

            if (this.uniforms.getSubsurfaceModeLocation() >= 0) {
               GL20.glUniform1i(this.uniforms.getSubsurfaceModeLocation(), dc.subsurfaceMode);
            }

            if (this.uniforms.getEmissionLocation() >= 0) {
               GL20.glUniform1f(this.uniforms.getEmissionLocation(), dc.emission);
            }

            if (this.uniforms.getEmissiveMapModeLocation() >= 0) {
               GL20.glUniform1i(this.uniforms.getEmissiveMapModeLocation(), dc.emissiveMapMode);
            }

            if (this.uniforms.getEmissiveColorLocation() >= 0) {
               GL20.glUniform3f(this.uniforms.getEmissiveColorLocation(), dc.emissiveColorR, dc.emissiveColorG, dc.emissiveColorB);
            }

            if (this.uniforms.getEmissiveBlinkModeLocation() >= 0) {
               GL20.glUniform1i(this.uniforms.getEmissiveBlinkModeLocation(), dc.emissiveBlinkMode);
            }

            if (this.uniforms.getEmissiveBlinkSpeedLocation() >= 0) {
               GL20.glUniform1f(this.uniforms.getEmissiveBlinkSpeedLocation(), dc.emissiveBlinkSpeed);
            }

            // The emissive map is bound only in emissive map mode 1; other modes still set the
            // mode uniform above but bind no map.
            if (dc.emissiveMapMode == 1 && dc.emissiveMapTexture != 0 && this.uniforms.getEmissiveMapLocation() >= 0) {
               GL20.glUniform1i(this.uniforms.getEmissiveMapLocation(), 16);
               // After these binds, the active texture unit stays on the last unit bound here
               // rather than returning to unit 0.
               GL13.glActiveTexture(GL13.GL_TEXTURE16);
               GL11.glBindTexture(GL11.GL_TEXTURE_2D, dc.emissiveMapTexture);
            }

            if (this.uniforms.getRainTranslucencyLocation() >= 0) {
               GL20.glUniform1f(this.uniforms.getRainTranslucencyLocation(), dc.rainTranslucency);
            }

            if (this.uniforms.getNprModeLocation() >= 0) {
               GL20.glUniform1i(this.uniforms.getNprModeLocation(), dc.nprMode);
            }

            // NPR shadow and rim parameters are sent only when nprMode is positive; at 0 they keep
            // their earlier values.
            if (dc.nprMode > 0) {
               if (this.uniforms.getNprShadowParamsLocation() >= 0) {
                  GL20.glUniform3f(this.uniforms.getNprShadowParamsLocation(), dc.nprShadowParamX, dc.nprShadowParamY, dc.nprShadowParamZ);
               }

               if (this.uniforms.getNprRimParamsLocation() >= 0) {
                  GL20.glUniform2f(this.uniforms.getNprRimParamsLocation(), dc.nprRimParamX, dc.nprRimParamY);
               }
            }
         }
      }
   }
}
