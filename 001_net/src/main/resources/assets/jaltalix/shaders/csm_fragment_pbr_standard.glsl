                // Standard PBR pack: the pack lights the gbuffer, so write the albedo with its emission.
                vec4 csmAlbedo = texture(tex, texCoord) * csmDiffColor;
                csmColor = vec4(csmAlbedo.rgb + csmEmissiveColor * csmEmission, csmAlbedo.a);
