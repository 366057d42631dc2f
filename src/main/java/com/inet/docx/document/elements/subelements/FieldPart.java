/*
 * Holds one field-character marker (its begin, separate or end type) together with the font of its
 * run. A begin marker that carries form-field data also gets the checkbox or dropdown attributes,
 * read once in the constructor into a map. Field reads these through getAttributeValue when it
 * builds a checkbox drawing or dropdown text. The object is not changed after construction, so
 * clone returns the same instance.
 */
package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.utilities.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFFCheckBox;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFFDDList;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFFData;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;

public class FieldPart implements ParagraphElement {

    public enum FormFieldType {
        checkBox,
        dropDown,
        none
    }

    public enum FormFieldAttribute {
        checkBoxAutoSize,
        checkBoxSize,
        checkBoxValue,
        dropDownSelection
    }

	/**
	 * Stays none unless a begin marker has form-field data with a checkbox or a dropdown list.
	 */
	private FormFieldType	fieldType	= FormFieldType.none;
	private STFldCharType.Enum typeMarker;
	private RenderFont renderFont;
	/**
	 * Null when there is no form-field data; getAttributeValue then answers null for every
	 * attribute.
	 */
	private Map<FormFieldAttribute, Object> formFieldAttributes;

	public FieldPart(CTFldChar fieldChar, RenderFont renderFont) {
		this.typeMarker = fieldChar.getFldCharType();
		this.renderFont = renderFont;
		
		if (STFldCharType.BEGIN == this.typeMarker) {
			CTFFData ffData = fieldChar.getFfData();
			if (ffData != null) {
				formFieldAttributes = new HashMap<>();
				List<CTFFCheckBox> cbList = ffData.getCheckBoxList();
				// A checkbox takes precedence over a dropdown, and only the first checkbox or list
				// is read.
				if (cbList.size() > 0) {
					fieldType = FormFieldType.checkBox;

					CTFFCheckBox firstCheckBox = cbList.get(0);
					CTOnOff checked = firstCheckBox.getChecked();
					// w:checked takes precedence over w:default.
					CTOnOff effectiveValue = checked != null ? checked : firstCheckBox.getDefault();
					boolean currentValue = Util.getBooleanForOnOff(effectiveValue, true);
					formFieldAttributes.put(FormFieldAttribute.checkBoxValue, Boolean.valueOf(currentValue));

					// Auto-size is true only when sizeAuto is present and evaluates to true.
					Boolean autoSize = Boolean.valueOf(firstCheckBox.isSetSizeAuto() && Util.getBooleanForOnOff(firstCheckBox.getSizeAuto(), true));
					formFieldAttributes.put(FormFieldAttribute.checkBoxAutoSize, autoSize);

					// An explicit size is stored only for a checkbox that is not auto-sized. A
					// missing size is logged and leaves checkBoxSize absent, which leads to
					// auto-size rendering.
					if (!Boolean.TRUE.equals(formFieldAttributes.get(FormFieldAttribute.checkBoxAutoSize))) {
						CTHpsMeasure size = firstCheckBox.getSize();
						if (size != null && size.getVal() != null) {
							formFieldAttributes.put(FormFieldAttribute.checkBoxSize, size.getVal());
						} else {
							Util.LOGGER.warn("Invalid OOXML checkbox definition without w:size value. Fallback: auto-size checkbox rendering");
						}
					}
				} else {
					List<CTFFDDList> ddl = ffData.getDdListList();
					if (ddl.size() > 0) {
						fieldType = FormFieldType.dropDown;
						CTFFDDList dropDown = ddl.get(0);
						CTDecimalNumber resultNumber = dropDown.getResult();
						// The selected index comes from w:result and defaults to 0; a result of 2
						// picks the third entry.
						int selection = resultNumber != null ? dropDown.getResult().getVal().intValue() : 0;
						// An empty entry list leaves dropDownSelection absent, so a dropdown field
						// then shows "".
						if (dropDown.sizeOfListEntryArray() > 0) {
							formFieldAttributes.put(FormFieldAttribute.dropDownSelection, dropDown.getListEntryArray(selection).getVal());
						}
					}
				}
			}
		}
	}

	public Object getAttributeValue(FormFieldAttribute attribute) {
		if (formFieldAttributes != null) {
			return formFieldAttributes.get(attribute);
		}
		return null;
	}

	@Override
	public RenderFont getRenderFont() {
		return renderFont;
	}

	public STFldCharType.Enum getTypeMarker() {
		return typeMarker;
	}

	protected FormFieldType getFormFieldType() {
		return fieldType;
	}

	@Override
	public ParagraphElementType getElementType() {
		// Markers report no element type.
		return null;
	}

	@Override
	public ParagraphElement clone() {
		// Sharing one instance is enough because no field changes after construction.
		return this;		// FieldPartinfo - read only
	}

    @Override
	public boolean isAnchored() {
		return false;
	}
}
