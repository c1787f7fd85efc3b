                // MMD style: (ambient + diffuse) x texture x toon, sphere map, specular, lightmap.
                vec3 csmN = normalize(normal);
{{#HAS_SHADOW_LIGHT_POS}}
                vec3 csmL = normalize(shadowLightPosition);
{{/HAS_SHADOW_LIGHT_POS}}
{{#NO_SHADOW_LIGHT_POS}}
                vec3 csmL = vec3(0.0, 0.0, 1.0);
{{/NO_SHADOW_LIGHT_POS}}
                float csmNdotL = dot(csmN, csmL);
                csmColor = vec4(clamp(csmAmbColor + csmDiffColor.rgb, 0.0, 1.0), csmDiffColor.a) * texture(tex, texCoord);
                vec2 csmSpaUv = csmN.xy * 0.5 + 0.5;
                if (csmSpaMode == 1) csmColor.rgb *= texture(csmSpaTex, csmSpaUv).rgb;
                if (csmSpaMode == 2) csmColor.rgb += texture(csmSpaTex, csmSpaUv).rgb;
                if (csmToonMode != 0) csmColor.rgb *= texture(csmToonTex, vec2(0.5, 0.5 - 0.5 * csmNdotL)).rgb;
                else csmColor.rgb *= 0.6 + 0.4 * max(csmNdotL, 0.0);
                csmColor.rgb += csmSpecColor * pow(max(dot(csmN, normalize(csmL + vec3(0.0, 0.0, 1.0))), 0.0), max(csmShininess, 1.0));
                float csmBlockLight = pow(clamp(lmCoord.x, 0.0, 1.0), float({{CSM_XLIGHT_CURVE}})) * float({{CSM_XLIGHT_I}});
                csmColor.rgb *= clamp(max(lmCoord.y, csmBlockLight), 0.15, 1.0);
