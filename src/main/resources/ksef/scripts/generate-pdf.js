/* Renders a KSeF invoice to PDF: invoice XML on stdin, PDF on stdout, exit 1 with a message on failure.
   Usage: node generate-pdf.js <nrKSeF|SKIP> <qrCode|SKIP> <qrCode2|SKIP> <languageCode|SKIP> <true|false> */
'use strict';
const path = require('path');
const { pathToFileURL } = require('url');

// stderr is merged into stdout by the caller, so nothing but the PDF may be printed on success
console.log = console.info = console.warn = console.debug = () => {};

const arg = i => (process.argv[2 + i] && process.argv[2 + i] !== 'SKIP' ? process.argv[2 + i] : undefined);

async function main() {
    const chunks = [];
    for await (const chunk of process.stdin) {
        chunks.push(chunk);
    }
    const xml = Buffer.concat(chunks).toString('utf8');
    if (!xml.trim()) {
        throw new Error('No invoice XML on standard input');
    }
    const lib = await import(pathToFileURL(path.join(__dirname, 'lib', 'ksef-pdf-generator.es.js')).href);
    const pdf = await lib.generateInvoicePdf(xml, {
        ksefNumber: arg(0),
        qrCode: arg(1),
        qrCode2: arg(2),
        language: arg(3),
        aggregateAdditionalInfoToPositions: arg(4) === 'true'
    });
    process.stdout.write(Buffer.from(pdf));
}

main().catch(e => {
    process.stderr.write(`PDF generation failed: ${e && e.message ? e.message : e}\n`);
    process.exitCode = 1;
});
