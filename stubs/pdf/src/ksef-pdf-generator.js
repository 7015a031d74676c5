/* Stand-in for the KSeF PDF generator library (ksef-pdf-generator.es.js), which cannot be had here.
   Renders a KSeF FA(1)/FA(2)/FA(3) invoice (parties, lines, totals, KSeF number, QR codes) with pdfmake. */
import { DOMParser, onErrorStopParsing } from '@xmldom/xmldom';
import pdfmake from 'pdfmake';
import regular from 'pdfmake/fonts/Roboto/Roboto-Regular.ttf';
import medium from 'pdfmake/fonts/Roboto/Roboto-Medium.ttf';

pdfmake.sharedVirtualfs.writeFileSync('R.ttf', Buffer.from(regular));
pdfmake.sharedVirtualfs.writeFileSync('M.ttf', Buffer.from(medium));
pdfmake.setFonts({ Roboto: { normal: 'R.ttf', bold: 'M.ttf', italics: 'R.ttf', bolditalics: 'M.ttf' } });
pdfmake.setUrlAccessPolicy(() => false);
pdfmake.setLocalAccessPolicy(() => false);

const LABELS = {
    pl: {
        locale: 'pl-PL', types: { VAT: 'Faktura VAT', KOR: 'Faktura korygująca', ZAL: 'Faktura zaliczkowa',
            ROZ: 'Faktura rozliczeniowa', UPR: 'Faktura uproszczona', KOR_ZAL: 'Korekta faktury zaliczkowej',
            KOR_ROZ: 'Korekta faktury rozliczeniowej' },
        no: 'Numer faktury', ksef: 'Numer KSeF', issued: 'Data wystawienia', place: 'Miejsce wystawienia',
        sale: 'Data dostawy/wykonania usługi', seller: 'Sprzedawca', buyer: 'Nabywca', lines: 'Pozycje',
        cols: ['Lp.', 'Nazwa towaru lub usługi', 'J.m.', 'Ilość', 'Cena jedn. netto', 'Wartość netto', 'Stawka'],
        summary: 'Podsumowanie stawek podatku', sumCols: ['Stawka', 'Netto', 'VAT', 'Brutto'], total: 'Razem',
        due: 'Kwota należności ogółem', payment: 'Płatność', form: 'Forma płatności', term: 'Termin płatności',
        paid: 'Zapłacono', account: 'Rachunek bankowy', info: 'Dodatkowe informacje', verify: 'Weryfikacja w KSeF',
        qr1: 'Zeskanuj, aby sprawdzić fakturę w KSeF', qr2: 'CERTYFIKAT',
        forms: ['', 'gotówka', 'karta', 'bon', 'czek', 'kredyt', 'przelew', 'płatność mobilna']
    },
    en: {
        locale: 'en-GB', types: { VAT: 'VAT invoice', KOR: 'Corrective invoice', ZAL: 'Advance invoice',
            ROZ: 'Settlement invoice', UPR: 'Simplified invoice', KOR_ZAL: 'Corrective advance invoice',
            KOR_ROZ: 'Corrective settlement invoice' },
        no: 'Invoice number', ksef: 'KSeF number', issued: 'Issue date', place: 'Place of issue',
        sale: 'Date of supply', seller: 'Seller', buyer: 'Buyer', lines: 'Items',
        cols: ['No.', 'Goods or services', 'Unit', 'Qty', 'Unit net price', 'Net value', 'VAT rate'],
        summary: 'VAT rate summary', sumCols: ['Rate', 'Net', 'VAT', 'Gross'], total: 'Total',
        due: 'Total amount due', payment: 'Payment', form: 'Payment method', term: 'Payment due',
        paid: 'Paid', account: 'Bank account', info: 'Additional information', verify: 'Verification in KSeF',
        qr1: 'Scan to check the invoice in KSeF', qr2: 'CERTIFICATE',
        forms: ['', 'cash', 'card', 'voucher', 'cheque', 'credit', 'bank transfer', 'mobile payment']
    }
};

// P_13_x (net) / P_14_x (VAT) pairs of the rate summary
const RATES = [['1', '23%'], ['2', '8%'], ['3', '5%'], ['4', '4%'], ['5', 'OSS'], ['6', '0%'], ['6_1', '0% KR'],
    ['6_2', '0% WDT'], ['6_3', '0% EX'], ['7', 'zw'], ['8', 'np I'], ['9', 'np II'], ['10', 'oo'], ['11', 'marża']];

const kids = (el, name) => el ? Array.from(el.childNodes).filter(n => n.nodeType === 1 && (!name || n.localName === name)) : [];
const one = (el, path) => path.split('/').reduce((e, name) => kids(e, name)[0], el);
const all = (el, path) => { const p = path.split('/'), last = p.pop(); return kids(p.length ? one(el, p.join('/')) : el, last); };
const txt = (el, path) => { const e = one(el, path); return e ? e.textContent.trim() : ''; };
const leaves = el => !el ? [] : kids(el).length ? kids(el).flatMap(leaves) : [el.textContent.trim()];

/**
 * Renders the invoice XML to PDF bytes.
 * @param {string|Uint8Array} xml the invoice (FA(1), FA(2) or FA(3))
 * @param {{ksefNumber?: string, qrCode?: string, qrCode2?: string, language?: string,
 *          aggregateAdditionalInfoToPositions?: boolean}} options absent values are left out
 * @returns {Promise<Uint8Array>}
 */
export async function generateInvoicePdf(xml, options = {}) {
    const { ksefNumber, qrCode, qrCode2, language, aggregateAdditionalInfoToPositions } = options;
    const text = typeof xml === 'string' ? xml : new TextDecoder().decode(xml);
    const root = new DOMParser({ onError: onErrorStopParsing }).parseFromString(text, 'text/xml').documentElement;
    if (!root || root.localName !== 'Faktura' || !one(root, 'Fa')) {
        throw new Error('Not a KSeF invoice: root element Faktura with Fa expected');
    }
    const t = LABELS[language === 'en' ? 'en' : 'pl'];
    const fa = one(root, 'Fa'), cur = txt(fa, 'KodWaluty');
    const num = (v, max = 2) => v === '' ? '' : Number(v).toLocaleString(t.locale, { minimumFractionDigits: Math.min(2, max), maximumFractionDigits: Math.max(2, max) });
    const money = v => v === '' ? '' : `${num(v)} ${cur}`;
    const h = s => ({ text: s, style: 'h' });
    const field = (label, value) => value ? { text: [{ text: `${label}: `, bold: true }, value] } : null;

    const party = (label, path) => {
        const p = one(root, path), id = one(p, 'DaneIdentyfikacyjne'), adr = one(p, 'Adres');
        const taxId = txt(id, 'NIP') ? `NIP: ${txt(id, 'NIP')}` : txt(id, 'NrVatUE') ? `VAT UE: ${txt(id, 'KodUE')}${txt(id, 'NrVatUE')}`
            : txt(id, 'NrID') ? `ID: ${txt(id, 'NrID')}` : '';
        const address = txt(adr, 'AdresL1') ? [txt(adr, 'AdresL1'), txt(adr, 'AdresL2'), txt(adr, 'KodKraju')] : [leaves(adr).filter(Boolean).join(', ')];
        return [h(label), { text: txt(id, 'Nazwa') || txt(id, 'PelnaNazwa'), bold: true }, taxId, ...address].filter(Boolean);
    };

    const extra = all(fa, 'DodatkowyOpis').map(d => ({ row: txt(d, 'NrWiersza'), text: `${txt(d, 'Klucz')}: ${txt(d, 'Wartosc')}` }));
    const rows = all(fa, 'FaWiersz').map(w => {
        const nr = txt(w, 'NrWierszaFa'), rate = txt(w, 'P_12');
        const notes = aggregateAdditionalInfoToPositions ? extra.filter(e => e.row === nr).map(e => e.text) : [];
        return [nr, [txt(w, 'P_7'), ...notes].join('\n'), txt(w, 'P_8A'), num(txt(w, 'P_8B'), 6), num(txt(w, 'P_9A') || txt(w, 'P_9B'), 8),
            num(txt(w, 'P_11') || txt(w, 'P_11A')), /^\d+$/.test(rate) ? `${rate}%` : rate];
    });
    const looseInfo = extra.filter(e => !aggregateAdditionalInfoToPositions || !rows.some(r => r[0] === e.row)).map(e => e.text);

    let netSum = 0, vatSum = 0;
    const sums = RATES.filter(([k]) => txt(fa, `P_13_${k}`)).map(([k, label]) => {
        const net = Number(txt(fa, `P_13_${k}`)), vat = Number(txt(fa, `P_14_${k}`) || 0);
        netSum += net;
        vatSum += vat;
        return [label, num(net), num(vat), num(net + vat)];
    });
    sums.push([{ text: t.total, bold: true }, num(netSum), num(vatSum), num(netSum + vatSum)].map(c => typeof c === 'string' ? { text: c, bold: true } : c));

    const pay = one(fa, 'Platnosc'), form = txt(pay, 'FormaPlatnosci');
    const terms = all(pay, 'TerminPlatnosci').map(e => txt(e, 'Termin') || e.textContent.trim()).filter(Boolean);
    const payment = pay ? [h(t.payment), field(t.form, t.forms[+form] || form), field(t.term, terms.join(', ')),
        field(t.paid, txt(pay, 'Zaplacono') === '1' ? txt(pay, 'DataZaplaty') || '✓' : ''),
        ...all(pay, 'RachunekBankowy').map(r => field(t.account, [txt(r, 'NrRB'), txt(r, 'NazwaBanku')].filter(Boolean).join(', ')))] : [];

    const qr = (link, label) => ({ width: 250, stack: [{ qr: link, fit: 140, margin: [0, 0, 0, 4] }, { text: label, bold: true },
        { text: link, fontSize: 6, color: '#1a4fa0', link }] });
    const codes = [qrCode && qr(qrCode, ksefNumber || 'OFFLINE'), qrCode2 && qr(qrCode2, t.qr2)].filter(Boolean);
    const footer = all(root, 'Stopka/Informacje').map(i => txt(i, 'StopkaFaktury')).filter(Boolean);
    const table = (widths, head, body, right) => ({ table: { headerRows: 1, widths, body: [head.map((c, i) => ({ text: c, bold: true, fillColor: '#eeeeee', alignment: i >= right ? 'right' : 'left' })),
        ...body.map(r => r.map((c, i) => i >= right ? { alignment: 'right', ...(typeof c === 'object' ? c : { text: c }) } : c))] }, layout: 'lightHorizontalLines' });

    const content = [
        { columns: [{ text: t.types[txt(fa, 'RodzajFaktury')] || t.types.VAT, style: 'title' },
            { stack: [field(t.no, txt(fa, 'P_2')), field(t.issued, txt(fa, 'P_1')), field(t.place, txt(fa, 'P_1M')),
                field(t.sale, txt(fa, 'P_6'))].filter(Boolean), alignment: 'right' }] },
        ksefNumber ? { text: [{ text: `${t.ksef}: `, bold: true }, ksefNumber], margin: [0, 6, 0, 0] } : null,
        { columns: [{ stack: party(t.seller, 'Podmiot1') }, { stack: party(t.buyer, 'Podmiot2') }], margin: [0, 10, 0, 0] },
        h(t.lines),
        table(['auto', '*', 'auto', 'auto', 'auto', 'auto', 'auto'], t.cols, rows, 3),
        h(t.summary),
        { columns: [{ width: '*', text: '' }, { width: 'auto', ...table(['auto', 70, 70, 70], t.sumCols, sums, 1) }] },
        { text: [`${t.due}: `, { text: money(txt(fa, 'P_15')), bold: true }], fontSize: 11, alignment: 'right', margin: [0, 8, 0, 0] },
        ...payment,
        ...(looseInfo.length ? [h(t.info), { ul: looseInfo }] : []),
        ...(codes.length ? [h(t.verify), { text: t.qr1, margin: [0, 0, 0, 4] }, { columns: codes, columnGap: 20 }] : []),
        ...(footer.length ? [{ text: footer.join('\n'), fontSize: 7, margin: [0, 16, 0, 0] }] : [])
    ].filter(Boolean);

    const buffer = await pdfmake.createPdf({
        pageSize: 'A4', pageMargins: 36, content, info: { title: `${txt(fa, 'P_2')} ${ksefNumber || ''}`.trim() },
        defaultStyle: { font: 'Roboto', fontSize: 8.5 },
        styles: { title: { fontSize: 16, bold: true }, h: { fontSize: 10, bold: true, margin: [0, 12, 0, 4] } },
        footer: (page, pages) => ({ text: `${page}/${pages}`, alignment: 'right', fontSize: 7, margin: [0, 10, 36, 0] })
    }).getBuffer();
    return new Uint8Array(buffer.buffer, buffer.byteOffset, buffer.length);
}
