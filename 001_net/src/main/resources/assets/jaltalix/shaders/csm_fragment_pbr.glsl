                // PBR: GGX specular over a Lambert diffuse, occlusion, emission, lightmap.
                vec4 csmAlbedo = texture(tex, texCoord) * csmDiffColor;
                vec3 csmN = normalize(normal);
{{#HAS_SHADOW_LIGHT_POS}}
                vec3 csmL = normalize(shadowLightPosition);
{{/HAS_SHADOW_LIGHT_POS}}
{{#NO_SHADOW_LIGHT_POS}}
                vec3 csmL = vec3(0.0, 0.0, 1.0);
{{/NO_SHADOW_LIGHT_POS}}
                float csmNdotL = max(dot(csmN, csmL), 0.0);
                float csmA2 = pow(clamp(csmRoughness, 0.05, 1.0), 4.0);
                float csmNdotH = max(dot(csmN, normalize(csmL + vec3(0.0, 0.0, 1.0))), 0.0);
                float csmGgx = csmA2 / (3.14159 * pow(csmNdotH * csmNdotH * (csmA2 - 1.0) + 1.0, 2.0));
                vec3 csmF0 = mix(vec3(0.04), csmAlbedo.rgb, clamp(csmMetalness, 0.0, 1.0));
                vec3 csmLit = csmAlbedo.rgb * (1.0 - csmMetalness) * (0.3 + 0.7 * csmNdotL) + csmF0 * csmGgx * csmNdotL * 0.25;
                csmLit *= clamp(max(lmCoord.y, lmCoord.x), 0.15, 1.0) * clamp(csmOcclusion, 0.0, 1.0);
                csmColor = vec4(csmLit + csmEmissiveColor * csmEmission, csmAlbedo.a);
