/*
 * Holds the compile-time description of one app function and converts it into the document form.
 * The internal copy overload swaps in only the arguments that are non-null, so passing null keeps
 * the current value and this overload can never set schema or deprecation to null.
 * toAppFunctionMetadataDocument flattens the schema into three nullable fields and converts each
 * parameter, the response and any deprecation.
 */
package androidx.appfunctions.metadata

/**
 * Compile-time representation of an app function.
 */
public data class CompileTimeAppFunctionMetadata(
    val id: String,
    val isEnabledByDefault: Boolean,
    val schema: AppFunctionSchemaMetadata?,
    val parameters: List<AppFunctionParameterMetadata>,
    val response: AppFunctionResponseMetadata,
    val components: AppFunctionComponentsMetadata = AppFunctionComponentsMetadata(),
    val description: String = "",
    val deprecation: AppFunctionDeprecationMetadata? = null,
) {

    // Returns a copy in which only the non-null arguments replace the current values.
    internal fun copy(
        id: String? = null,
        isEnabledByDefault: Boolean? = null,
        schema: AppFunctionSchemaMetadata? = null,
        parameters: List<AppFunctionParameterMetadata>? = null,
        response: AppFunctionResponseMetadata? = null,
        components: AppFunctionComponentsMetadata? = null,
        description: String? = null,
        deprecation: AppFunctionDeprecationMetadata? = null,
    ): CompileTimeAppFunctionMetadata {
        // For example, passing only description = "x" yields an object equal to this one except
        // for description; every other field is taken from this.
        return CompileTimeAppFunctionMetadata(
            id ?: this.id,
            isEnabledByDefault ?: this.isEnabledByDefault,
            schema ?: this.schema,
            parameters ?: this.parameters,
            response ?: this.response,
            components ?: this.components,
            description ?: this.description,
            deprecation ?: this.deprecation,
        )
    }

    /**
     * A null schema leaves schemaCategory, schemaName and schemaVersion all null, and components
     * has no counterpart in the document, so it is dropped here.
     */
    internal fun toAppFunctionMetadataDocument(): AppFunctionMetadataDocument {
        return AppFunctionMetadataDocument(
            id = id,
            isEnabledByDefault = isEnabledByDefault,
            schemaCategory = schema?.category,
            schemaName = schema?.name,
            schemaVersion = schema?.version,
            parameters = parameters.map { it.toAppFunctionParameterMetadataDocument() },
            response = response.toAppFunctionResponseMetadataDocument(),
            description = description,
            deprecation = deprecation?.toAppFunctionDeprecationMetadataDocument(),
        )
    }
}
